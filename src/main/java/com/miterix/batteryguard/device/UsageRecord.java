package com.miterix.batteryguard.device;

public class UsageRecord {

	private int startTime;
	private int endTime;
	private int level;
	private float ratio;
	private boolean finished;

	private int count;
	private String note;

	private int duration;
	private String source;

	public UsageRecord (int startTime, int endTime, int level, int duration) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.level = level;
		this.duration = duration;
	}

	public UsageRecord (int startTime, int endTime, int level, String source) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.level = level;
		this.source = source;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public void setSource(String source) {
		this.source = source;
		this.duration = 0;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getNote() {
		return note;
	}

	public void setLevel(int level) {
		this.note = null;
		this.level = level;
	}

	public String getSource() {
		return source;
	}

	public void setDuration(int duration) {
		this.source = null;
		this.duration = duration;
	}

	public int getLevel() {
		return level;
	}

	public int getDuration() {
		return duration;
	}

	public int getCount() {
		return count;
	}

	public float getRatio() {
		return ratio;
	}

	public boolean isFinished() {
		return finished;
	}
}
