/*
 * Plain holder for a battery percent, a result code, a device count, a health value and a charging
 * flag; health and charging have setters but no getters in this class.
 */
package com.miterix.batteryguard.device;

public class DeviceState {

	private int percent;
	private int result;
	private int deviceCount;
	private int health;
	private boolean charging;

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	public void setDeviceCount(int deviceCount) {
		this.deviceCount = deviceCount;
	}

	public void setHealth (int health) {
		this.health = health;
	}

	public void setCharging (boolean charging) {
		this.charging = charging;
	}
}
