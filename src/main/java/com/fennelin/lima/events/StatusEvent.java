/*
 * Immutable pair of an int status code and a message, both set once in the constructor.
 */
package com.fennelin.lima.events;

public class StatusEvent {

	private int code;
	private String message;

	public StatusEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
