package com.fennelin.lima.events;

public class LoginEvent {

	private int status;
	private int code;
	private String message;

	/**
	 * Status 1 is success, -1 failure and 2 a progress message; code is the error code on failure.
	 */
	public LoginEvent(int status, int code, String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
