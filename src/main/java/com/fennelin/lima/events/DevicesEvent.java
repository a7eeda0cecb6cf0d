/*
 * Wraps a map of devices keyed by string, holding the caller's own map instance rather than a
 * copy.
 */
package com.fennelin.lima.events;

import com.fennelin.lima.models.LIDevice;

import java.util.Map;

public class DevicesEvent {

	private Map<String, LIDevice> devices;

	public DevicesEvent(Map<String, LIDevice> devices) {
		this.devices = devices;
	}

	public Map<String, LIDevice> getDevices() {
		return devices;
	}
}
