package com.miterix.batteryguard;

import android.os.Messenger;

/**
 * Holds the local messenger that BB_LocalMsgService registers; the BLE service sends its reports
 * to it.
 */
public class MessengerRegistry {
    private static final MessengerRegistry instance = new MessengerRegistry();
    private Messenger localMessenger;

    public static MessengerRegistry getInstance() {
        return instance;
    }

    public boolean setLocalMessenger(Messenger messenger) {
        localMessenger = messenger;
        return messenger != null;
    }

    public Messenger getLocalMessenger() {
        return localMessenger;
    }
}
