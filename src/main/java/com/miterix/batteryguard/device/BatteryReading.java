package com.miterix.batteryguard.device;

public class BatteryReading {

	private float temperature;
	private int level;
	private int voltage;
	private int cycles;
	private String label;
	private String model;
	private String serial;

	public BatteryReading() {
	}

	public BatteryReading(float temp, int level) {

		this.temperature = temp;
		this.level = level;
	}

	public BatteryReading(float temp, int level, int voltage) {

		this.temperature = temp;
		this.level = level;
		this.voltage = voltage;
	}

	public int getLevel() {
		return level;
	}

	public float getTemperature() {
		return temperature;
	}

	public String getLabel() {
		return label;
	}

	public int getCycles() {
		return cycles;
	}

	public String getModel() {
		return model;
	}

	public String getSerial() {
		return serial;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public int getVoltage () {
		return voltage;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCycles(int cycles) {
		this.cycles = cycles;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
}
