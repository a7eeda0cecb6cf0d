/*
 * Holds a list position; the label constructor stores the label and fixes the position at 5, and
 * only the position has a getter.
 */
package com.fennelin.lima.events;

public class SelectionEvent {

	private int position;
	private String label;

	public SelectionEvent(int position) {
		this.position = position;
	}

	public SelectionEvent(String label) {
		this.position = 5;
		this.label = label;
	}

	public int getPosition() {
		return position;
	}
}
