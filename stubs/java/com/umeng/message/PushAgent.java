package com.umeng.message;

import android.content.Context;

/**
 * Stand-in for the Umeng push SDK (a remote push service, not reachable here): one agent per process; register()
 * touches no network and reports at once, through onFailure, that the service is not available.
 */
public class PushAgent {
    private static PushAgent instance;

    private int notificationPlaySound;
    private boolean started;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "push service not available");
    }

    public void onAppStart() {
        started = true;
    }
}
