package com.miterix.batteryguard.blemanager;

/**
 * The battery switch's GATT service and characteristics, and the keys of the service's
 * characteristic map.
 */
public final class BleUuids {
    public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String READ_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHARACTERISTIC = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /** The standard client characteristic configuration descriptor. */
    public static final String NOTIFY_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    public static final int READ_KEY = 1;
    public static final int WRITE_KEY = 2;
}
