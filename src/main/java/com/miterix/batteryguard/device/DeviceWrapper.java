/*
 * Wraps a BleDevice for list display and adds an icon resource and a tag. Every getter that reads
 * the device allows a null device and returns a fallback instead of throwing.
 */
package com.miterix.batteryguard.device;

import com.miterix.batteryguard.blemanager.BleDevice;

public class DeviceWrapper {
    private int iconRes;
    private String tag;
    private BleDevice device;

    public DeviceWrapper(BleDevice device) {
        this.device = device;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return device != null ? device.getName () : "";
    }

    public String getAddress() {
        return device != null ? device.getAddress () : "";
    }

    /**
     * Reads the same device state as getStatus, but a null device gives 0 here where getStatus
     * gives -1.
     */
    public int getLevel() {
        return device != null ? device.getState () : 0;
    }

    /** The address tells the devices apart in the list. */
    public String getId() {
        return getAddress();
    }

    /** The device's connection state: 5 connected. */
    public int getStatus() {
        return device != null ? device.getState() : -1;
    }

    public String getTag() {
        return tag;
    }
}
