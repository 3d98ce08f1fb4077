/*
 * Holds one usage list row: a type, icon, value, badge flag and text colour, with the name and
 * description each given either as a resource id or as text. The two-form fields are kept
 * one-sided by their setters, so a caller can test whether descRes is 0 or descText is null to
 * tell which form to show.
 */
package com.miterix.batteryguard.device;

public class UsageRecord {

	private int type;
	private int iconRes;
	private int nameRes;
	private float value;
	private boolean badgeVisible;

	private int textColorRes;
	private String nameText;

	private int descRes;
	private String descText;

	public UsageRecord (int type, int iconRes, int nameRes, int descRes) {
		this.type = type;
		this.iconRes = iconRes;
		this.nameRes = nameRes;
		this.descRes = descRes;
	}

	public UsageRecord (int type, int iconRes, int nameRes, String descText) {
		this.type = type;
		this.iconRes = iconRes;
		this.nameRes = nameRes;
		this.descText = descText;
	}

	public int getType() {
		return type;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	/**
	 * Clearing descRes to 0 makes the text the form in use; setDescRes does the reverse by nulling
	 * descText.
	 */
	public void setDescText(String descText) {
		this.descText = descText;
		this.descRes = 0;
	}

	public void setBadgeVisible(boolean badgeVisible) {
		this.badgeVisible = badgeVisible;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setTextColorRes(int textColorRes) {
		this.textColorRes = textColorRes;
	}

	public String getNameText() {
		return nameText;
	}

	/**
	 * Nulling nameText makes the resource id the form in use for the name.
	 */
	public void setNameRes(int nameRes) {
		this.nameText = null;
		this.nameRes = nameRes;
	}

	public String getDescText() {
		return descText;
	}

	public void setDescRes(int descRes) {
		this.descText = null;
		this.descRes = descRes;
	}

	public int getNameRes() {
		return nameRes;
	}

	public int getDescRes() {
		return descRes;
	}

	public int getTextColorRes() {
		return textColorRes;
	}

	public float getValue() {
		return value;
	}

	public boolean isBadgeVisible() {
		return badgeVisible;
	}
}
