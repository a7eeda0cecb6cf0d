/*
 * Receives permission request results for one code, for parallel arrays, or for arrays with
 * rationale strings.
 */
package com.fennelin.lima.views;

public interface PermissionCallback {
	void onResult(int permissionCode, int result);
	void onResult(int[] permissionCodes, int[] results);
	void onResult(int[] permissionCodes, int[] results, String[] permissionRationales);
}
