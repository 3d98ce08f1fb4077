/*
 * Base for listeners fed by BatteryGuard. The first register call runs the subclass init, and
 * later calls skip it; each call then adds this object under the given action code. BatteryGuard
 * hands over the shared prefs through setStore, and before each delivery onTick stores timestamp
 * and shouldLog.
 */
package com.miterix.batteryguard.pub;

import android.content.Context;

public abstract class BaseReceiver implements Callback {
    /**
     * Subclasses must assign this before register, because it is passed to
     * BatteryGuard.getInstance.
     */
    protected Context context;
    protected BatteryStatus status;
    protected boolean shouldLog;
    protected long timestamp;
    protected PrefsStore prefs;

    private boolean initialized;

    protected abstract void init();

    public void register(int what) {
        if (!initialized) {
            init();
            initialized = true;
        }
        BatteryGuard.getInstance(context).registerListener(what, this);
    }

    @Override
    public void onTick(long timestamp, boolean shouldLog) {
        this.timestamp = timestamp;
        this.shouldLog = shouldLog;
    }

    @Override
    public void setStore(PrefsStore store) {
        prefs = store;
    }
}
