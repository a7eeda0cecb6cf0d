package com.fennelin.lima.events;

public class DiscoveryEvent {

	private short status;
	private String address;

	public DiscoveryEvent(short status) {
		this.status = status;
		// Status-only events carry an empty address.
		this.address = "";
	}

	public DiscoveryEvent(String address) {
		this.address = address;
		// Address-only events always report status 1.
		this.status = 1;
	}

	public short getStatus() {
		return status;
	}

	public String getAddress() {
		return address;
	}
}
