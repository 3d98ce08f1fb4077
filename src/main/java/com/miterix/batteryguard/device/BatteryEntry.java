package com.miterix.batteryguard.device;

/**
 * One charge mode of the mode sheet: its mode (0 auto, 1 day, 2 night), row background, title and
 * description resources, whether it is the chosen one, and the start time the night mode carries.
 */
public class BatteryEntry {
    private int mode;
    private int icon;
    private int title;
    private int desc;
    private boolean selected;
    private String time;

    public BatteryEntry(int mode, int icon, int title, int desc) {
        this.mode = mode;
        this.icon = icon;
        this.title = title;
        this.desc = desc;
    }

    public int getMode() {
        return mode;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public int getDesc() {
        return desc;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
