package com.miterix.batteryguard.blemanager;

/**
 * A battery switch the service knows: found in a scan or stored, with its connection state
 * (bleState: 5 connected) and its stored record, if any.
 */
public class BleDevice {
    private String name;
    private String address;
    private int state = -1;
    private com.miterix.batteryguard.data.BleDevice record;

    public BleDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public BleDevice(com.miterix.batteryguard.data.BleDevice record) {
        this(record.getDeviceName(), record.getDeviceAddr());
        this.record = record;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public com.miterix.batteryguard.data.BleDevice getRecord() {
        return record;
    }

    public void setRecord(com.miterix.batteryguard.data.BleDevice record) {
        this.record = record;
    }
}
