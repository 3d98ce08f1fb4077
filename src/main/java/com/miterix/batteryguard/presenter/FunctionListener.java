package com.miterix.batteryguard.presenter;

import com.miterix.batteryguard.device.UsageRecord;

/**
 * Callback that receives the usage record a row reports as selected.
 */
public interface FunctionListener {

    void onFunctionSelected(UsageRecord function);

}
