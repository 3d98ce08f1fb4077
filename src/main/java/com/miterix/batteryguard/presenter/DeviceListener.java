package com.miterix.batteryguard.presenter;

import com.miterix.batteryguard.device.DeviceWrapper;

/**
 * Callback that receives the device a row reports as selected.
 */
public interface DeviceListener {

    void onDeviceSelected(DeviceWrapper device);

}
