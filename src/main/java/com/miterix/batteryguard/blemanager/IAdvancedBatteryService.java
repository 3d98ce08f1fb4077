package com.miterix.batteryguard.blemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

/**
 * The queries BB_AdvancedBatteryService answers to bound clients (BatteryServiceClient). The
 * service runs in the app's process, so the binder is the service's own Stub.
 */
public interface IAdvancedBatteryService extends IInterface {
    long getMillisToFull(int level);

    boolean isBluetoothEnabled();

    boolean isSwitchCharging();

    boolean isMonitoring();

    int getBatteryLevel();

    int getServiceStatus();

    List<BleDevice> getDevices();

    BleDevice getCurrentDevice();

    abstract class Stub extends Binder implements IAdvancedBatteryService {
        private static final String DESCRIPTOR = IAdvancedBatteryService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAdvancedBatteryService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IAdvancedBatteryService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
