package com.miterix.batteryguard.presenter;

import com.miterix.batteryguard.device.BatteryEntry;

/**
 * Callback that a charge-mode row invokes with the entry the user picked.
 */
public interface ChargeModeListener {

    void onModeSelected(BatteryEntry mode);

}
