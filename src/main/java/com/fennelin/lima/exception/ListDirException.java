/*
 * Checked exception for directory listing failures; it keeps its own message and returns it from
 * getMessage, since nothing is passed to the Exception constructor.
 */
package com.fennelin.lima.exception;

public class ListDirException extends Exception {

	private String message;
	private int errorCode = 1;

	public ListDirException(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
