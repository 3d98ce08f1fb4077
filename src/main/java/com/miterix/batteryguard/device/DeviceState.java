package com.miterix.batteryguard.device;

public class DeviceState {

	private int percent;
	private int remaining;
	private int status;
	private int health;
	private boolean charging;

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHealth (int health) {
		this.health = health;
	}

	public void setCharging (boolean charging) {
		this.charging = charging;
	}
}
