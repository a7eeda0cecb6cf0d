package com.fennelin.lima.events;

public class DiscoveryEvent {

	private short port;
	private String address;

	public DiscoveryEvent(short port) {
		this.port = port;
		// Port-only events carry an empty address.
		this.address = "";
	}

	public DiscoveryEvent(String address) {
		this.address = address;
		// Address-only events always report port 1.
		this.port = 1;
	}

	public short getPort() {
		return port;
	}

	public String getAddress() {
		return address;
	}
}
