/*
 * Checked exception holding an error code and a message; getMessage returns the stored message
 * because the Exception constructor receives none.
 */
package com.fennelin.lima.exception;

public class PhotoServiceException extends Exception {

	private String message;
	private int errorCode;

	public PhotoServiceException(int error, String message) {
		this.errorCode = error;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
