/*
 * Describes a device-related event by an int type, a name and an optional LIDeviceLima. The
 * name-and-device constructor fixes type 4, and the device-only one fixes type 3 with a null name.
 * The type-and-name constructor leaves the device null.
 */
package com.fennelin.lima.events;

import com.fennelin.lima.models.LIDeviceLima;

public class DeviceEvent {

	private int type;
	private String name;
	private LIDeviceLima device;

	public DeviceEvent(int type, String name) {
		this.type = type;
		this.name = name;
		this.device = null;
	}

	public DeviceEvent(String name, LIDeviceLima device) {
		this.type = 4;
		this.name = name;
		this.device = device;
	}

	public DeviceEvent(LIDeviceLima device) {
		this.type = 3;
		this.device = device;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public LIDeviceLima getDevice() {
		return device;
	}
}
