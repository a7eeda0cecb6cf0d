package com.fennelin.lima.events;

public class DiscoveryEvent {

	private short status;
	private String serialNumber;

	public DiscoveryEvent(short status) {
		this.status = status;
		// Status-only events carry an empty serial number.
		this.serialNumber = "";
	}

	public DiscoveryEvent(String serialNumber) {
		this.serialNumber = serialNumber;
		// Serial-number events always report status 1.
		this.status = 1;
	}

	public short getStatus() {
		return status;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
