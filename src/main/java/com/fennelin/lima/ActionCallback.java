/*
 * Two-method callback: one call confirms an action, the other cancels it.
 */
package com.fennelin.lima;

public interface ActionCallback {
	void onConfirm();
	void onCancel();
}
