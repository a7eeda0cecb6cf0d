/*
 * Fixed, read-only pair of values: id 1 and the Android storage permission group name.
 */
package com.fennelin.lima.events;

public class PermissionInfo {

	private int id = 1;
	private String group = "android.permission-group.STORAGE";

	public int getId() {
		return id;
	}

	public String getGroup() {
		return group;
	}
}
