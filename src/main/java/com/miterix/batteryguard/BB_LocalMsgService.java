/*
 * Runs a started service that takes Messages on a worker thread through a Messenger and passes
 * battery updates to the BatteryGuard singleton, or logs error text. onCreate starts
 * BB_AdvancedBatteryService, starts the worker and wraps its handler in the Messenger. Each start
 * command then tries to register that Messenger with MessengerRegistry, so onCreate must run
 * before onStartCommand.
 */
package com.miterix.batteryguard;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.miterix.log.Logger;
import com.miterix.log.WorkerHandler;
import com.miterix.batteryguard.blemanager.BB_AdvancedBatteryService;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;

public class BB_LocalMsgService extends Service {
    /**
     * Returns false on every path, and exceptions are printed and swallowed so none propagates out
     * of processMessage.
     */
    private WorkerHandler handler = new WorkerHandler(true) {
        @Override
        public boolean processMessage(Message msg) {
            if (msg == null) return false;
            try {
                // info stays null when the bundle is missing or lacks "battery_info", and that
                // null is still dispatched for every type except 3.
                BatteryStatus info = null;
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // The class loader must be set before getParcelable, or the bundle cannot
                    // rebuild BatteryStatus from the parcel.
                    bundle.setClassLoader(BatteryStatus.class.getClassLoader());
                    if (bundle.containsKey("battery_info"))
                        info = bundle.getParcelable("battery_info");
                }
                // 3 carries a log line, 1 carries only the battery info, anything else also carries arg1/arg2
                if (msg.what == 3) {
                    if (bundle != null && bundle.containsKey("message"))
                        Logger.logError("%s", bundle.getString("message"));
                } else if (msg.what == 1) {
                    BatteryGuard.getInstance(BB_LocalMsgService.this).dispatch(msg.what, new Object[]{info});
                } else {
                    // arg1 and arg2 go on either side of info, so what=2, arg1=40, arg2=0
                    // dispatches (2, 40, info, 0).
                    BatteryGuard.getInstance(BB_LocalMsgService.this).dispatch(msg.what,
                            msg.arg1, info, msg.arg2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };
    private Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get no interface; messages reach the service only through the Messenger
        // registered in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, BB_AdvancedBatteryService.class));
        handler.start();
        messenger = new Messenger(handler.getHandler());
    }


    @Override
    public void onDestroy() {
        // The worker is stopped and its reference dropped, so handler must not be used after this.
        handler.stop();
        handler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Retry through a new start command until the messenger is registered
        if (!MessengerRegistry.getInstance().setLocalMessenger(messenger)) {
            Intent i = new Intent(this, BB_LocalMsgService.class);
            // The action is only a marker, because onStartCommand ignores the intent and every
            // start runs the same registration attempt.
            i.setAction("com.miterix.batteryguard.ACTION_try_set_local_messenger");
            startService(i);
        }
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }
}
