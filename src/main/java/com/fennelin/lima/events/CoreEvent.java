package com.fennelin.lima.events;

/**
 * A core or app state change, posted on the default EventBus.
 */
public class CoreEvent {

	private int code;
	private int value;

	public CoreEvent(int code) {
		this.code = code;
	}

	public CoreEvent(int code, int value) {
		this.code = code;
		this.value = value;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Code 18: 1 when the sync succeeded, else 0. Code 19: the sync progress.
	 */
	public int getValue() {
		return value;
	}
}
