/*
 * Base class for the view models that receive battery events. Every Callback method is an empty
 * default that returns 0, so a subclass overrides only the events it handles. Listener
 * registration and removal go through the BatteryGuard instance obtained from the application
 * context.
 */
package com.miterix.batteryguard.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.Callback;
import com.miterix.batteryguard.pub.PrefsStore;

public abstract class BaseViewModel extends AndroidViewModel implements Callback {

    public BaseViewModel(Application application) {
        super(application);
    }

    @Override
    public void onTick(long timestamp, boolean shouldLog) {

    }

    @Override
    public int onEvent(int action, Object... args) {
        return 0;
    }

    @Override
    public int onStatus(BatteryStatus status) {
        return 0;
    }

    @Override
    public void setStore(PrefsStore store) {

    }

    /**
     * Binds one action id to the callback. The BatteryGuard instance is looked up on each call
     * rather than kept in a field.
     */
    protected void registerListener(int action, Callback callback) {
        BatteryGuard.getInstance(getApplication().getApplicationContext()).registerListener(action, callback);
    }

    protected void unregisterListener(Callback callback) {
        BatteryGuard.getInstance(getApplication().getApplicationContext()).unregisterListener(callback);
    }
}
