/*
 * Immutable value holding whether the device is charging and an int plug code; only the charging
 * flag has a getter, and the plug code appears only in toString.
 */
package com.fennelin.lima.events;

public class BatteryEvent {

	private boolean charging;
	private int chargePlug;

	public BatteryEvent(boolean isCharging, int chargePlug) {
		this.charging = isCharging;
		this.chargePlug = chargePlug;
	}

	public boolean isCharging() {
		return charging;
	}

	@Override
	public String toString() {
		return "BatteryEvent{" +
				"isCharging=" + charging +
				", chargePlug=" + chargePlug +
				'}';
	}
}
