package com.miterix.batteryguard.blemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.miterix.batteryguard.BB_LocalMsgService;
import com.miterix.batteryguard.MessengerRegistry;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.ServiceStatusReceiver;
import com.miterix.log.Logger;
import com.miterix.log.MessageService;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the BLE service: the message helpers under the names the service calls them by, the
 * task state, the Intent actions the app sends (turned into the service's events) and the reports
 * to the app's listeners, which go through the local messenger of BB_LocalMsgService.
 */
public abstract class BaseBleService extends MessageService {
    /** The actions the app sends, in the order of EVENTS. */
    private static final List<String> ACTIONS = Arrays.asList(
            "com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE",
            "com.miterix.battguard.action.MANUAL_CONNECT_DEVICE",
            "com.miterix.battguard.action.MANUAL_SCAN_DEVICE",
            "com.miterix.action.ACTION_USER_MANUAL_OPERATION",
            "com.miterix.action.ACTION_USER_CUSTOM_START",
            "com.miterix.action.ACTION_USER_CUSTOM_STOP",
            "com.miterix.action.ACTION_AUTO_CONTROL_OPERATION",
            "com.miterix.action.ACTION_SWITCH_PERIOD",
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED);
    private static final int[] EVENTS = {272, 280, 279, 278, 268, 275, 281, 271, 260, 261};

    /**
     * -1 before event 256, 0 idle, 1 preparing, 2 scanning, 3 connecting, 4 checking the switch,
     * 5 switch command sent; with a confirmed switch 7 charging, 11 fast charging, 9 cut off.
     */
    int serviceStatus = -1;
    /** The task's result: 17 in progress, 16 Bluetooth off, 20 none found, 21/22 failed. */
    int resultCode;
    /** 2: this service drives the switch. */
    int serviceMode = 2;
    int checkStatus;
    boolean m_enquiry;
    boolean connectRequested;
    String pendingAddress;
    boolean endChargeRequested;
    long lastCheckTime;
    long monitorStartTime;
    BatteryStatus batteryStatus;
    BatteryStatus previousBatteryStatus;
    ServiceStatusReceiver statusReceiver;
    ServiceStatusReceiver previousStatusReceiver;
    final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private boolean monitoring;

    /** Power plugged and unplugged reach the worker as Intents, like the app's actions. */
    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendMessage(0, defaultArg, 0, intent);
        }
    };

    protected abstract boolean handleMessage(Message msg);

    @Override
    protected boolean processMessage(Message msg) {
        return handleMessage(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, BB_LocalMsgService.class));
    }

    int sendEvent(int what) {
        return sendEmptyMessage(what);
    }

    boolean sendMessage(int what, long delayMillis) {
        return postEmptyMessageDelayed(what, delayMillis);
    }

    boolean sendMessage(int what, int arg1, long delayMillis) {
        return postMessageDelayed(what, arg1, delayMillis);
    }

    boolean sendMessage(int what, Object obj, long delayMillis) {
        return postObjectMessageDelayed(what, obj, delayMillis);
    }

    boolean sendMessage(int what, int arg1, Object obj, long delayMillis) {
        return postMessageWithObjectDelayed(what, arg1, obj, delayMillis);
    }

    boolean removeMessage(int what) {
        return removeMessages(what);
    }

    boolean hasMessage(int what) {
        return hasMessages(what);
    }

    /** A manual scan carries arg1 1 (scan even with known switches), a manual connect the address. */
    boolean handleIntent(Intent intent) {
        int index = ACTIONS.indexOf(intent.getAction());
        if (index < 0) {
            return false;
        }
        sendMessage(EVENTS[index], index == 2 ? 1 : 0, 0,
                intent.getStringExtra("extra_device_address"));
        return true;
    }

    boolean isDeviceConnected() {
        return monitoring;
    }

    /** Status -1 takes the service status from the switch's state: 80 → 7, 90 → 11, -91 → 9. */
    void setMonitoring(boolean on, int status) {
        monitoring = on;
        if (status == -1) {
            int level = ((IAdvancedBatteryService) onBind(null)).getBatteryLevel();
            status = level == -91 ? 9 : level == 90 ? 11 : level == 80 ? 7 : 0;
        }
        serviceStatus = status;
        if (on) {
            notifyProgress(18, serviceStatus);
        }
    }

    boolean isPowerConnected() {
        return batteryStatus.isPlugged();
    }

    void refreshBatteryStatus() {
        batteryStatus.update(registerReceiver(null, batteryFilter), null);
    }

    void updateBattery(Intent intent) {
        batteryStatus.update(intent, null);
        notifyBatteryStatus();
    }

    void initStatus() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(powerReceiver, filter);
    }

    void cleanup() {
        removeAllMessages();
        unregisterReceiver(powerReceiver);
    }

    /** Ends the task: a confirmed switch reports 18, a failure its result code and goes idle. */
    void finishTask(boolean ok) {
        if (ok) {
            setMonitoring(true, -1);
        } else {
            setMonitoring(false, 0);
            notifyProgress(resultCode, 0);
        }
    }

    void notifyBatteryStatus() {
        notifyState(1, 0, 0);
    }

    void notifyProgress(int code, int source) {
        notifyState(2, code, source);
    }

    void notifyFailure(int code, int source) {
        notifyState(2, code, source);
    }

    /** Tells a screen that has just started where the task stands. */
    void notifyEvent(int event) {
        notifyState(2, isDeviceConnected() ? 18 : resultCode, event);
    }

    /** Sent as (what, arg1, battery status, arg2); BB_LocalMsgService dispatches it. */
    void notifyState(int what, int arg1, int arg2) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        msg.getData().putParcelable("battery_info", batteryStatus);
        try {
            MessengerRegistry.getInstance().getLocalMessenger().send(msg);
        } catch (Exception e) {
            Logger.logError("report %d not sent: %s", what, e);
        }
    }
}
