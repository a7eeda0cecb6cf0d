/*
 * Carries an int count read through getCount; nothing here assigns it, so it reads 0.
 */
package com.fennelin.lima.events;

public class CountEvent {

	private int count;

	public int getCount() {
		return count;
	}

}
