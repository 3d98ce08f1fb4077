/*
 * Mutable holder for one battery reading: a float value and an int type, plus the icon and
 * background resource ids, message text and two button labels used to show it. The constructors
 * set only value, type and optionally the icon, so every other field keeps 0 or null until its
 * setter is called. No setter checks its argument.
 */
package com.miterix.batteryguard.device;

public class BatteryReading {

	private float value;
	private int type;
	private int iconRes;
	private int backgroundRes;
	private String message;
	private String leftButtonText;
	private String rightButtonText;

	public BatteryReading() {
	}

	public BatteryReading(float value, int type) {

		this.value = value;
		this.type = type;
	}

	public BatteryReading(float value, int type, int iconRes) {

		this.value = value;
		this.type = type;
		this.iconRes = iconRes;
	}

	public int getType() {
		return type;
	}

	public float getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}

	public int getBackgroundRes() {
		return backgroundRes;
	}

	public String getLeftButtonText() {
		return leftButtonText;
	}

	public String getRightButtonText() {
		return rightButtonText;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getIconRes () {
		return iconRes;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setBackgroundRes(int backgroundRes) {
		this.backgroundRes = backgroundRes;
	}

	public void setLeftButtonText(String leftButtonText) {
		this.leftButtonText = leftButtonText;
	}

	public void setRightButtonText(String rightButtonText) {
		this.rightButtonText = rightButtonText;
	}
}
