/*
 * Supplies the device list screen and its status banner. loadDevices rebuilds a list of
 * DeviceWrapper entries from the service client's BLE devices and posts it to LiveData. A numeric
 * status code is turned into banner text in statusText. refresh() registers for actions 2 and 7,
 * loads the list and derives the status from the service's state. Afterwards, action 2 events
 * reload the list and take the status from the event, and action 7 events only reload the list.
 */
package com.miterix.batteryguard.viewmodel;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.databinding.ObservableField;

import com.miterix.log.Logger;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.BatteryServiceClient;
import com.miterix.batteryguard.blemanager.BleDevice;
import com.miterix.batteryguard.device.DeviceWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceViewModel extends BaseViewModel {

    /**
     * Formats last-connect times with a 24-hour clock in the default time zone.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public final ObservableField<String> statusText = new ObservableField<>();

    private final MutableLiveData<List<DeviceWrapper>> devicesLive = new MutableLiveData<>();

    private Context context;

    /**
     * Set either by refresh() (16, 17, 18, 20 or 22) or from the argument of an action 2 event.
     * Only updateStatusText reads it to pick the banner.
     */
    private int status;

    /**
     * The same list instance is cleared and refilled on each load, so every post hands observers
     * the same object.
     */
    private List<DeviceWrapper> devices;

    public DeviceViewModel(Application application) {
        super(application);
        context = application.getApplicationContext();
    }

    private void loadDevices() {

        List<BleDevice> wrappers = BatteryServiceClient.getInstance().getDevices();
        // Null until the service is bound: the list is then empty, and the service's events
        // reload it.
        if (wrappers == null) wrappers = new ArrayList<>();


        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }

        for (BleDevice wrapper : wrappers) {

            com.miterix.batteryguard.device.DeviceWrapper deviceWrapper =
                    new com.miterix.batteryguard.device.DeviceWrapper(wrapper);
            devices.add(deviceWrapper);
            String status;
            // State 5 counts as connected. Any other state falls to the record check below.
            if (wrapper.getState() == 5) {
                deviceWrapper.setIconRes(R.mipmap.icon_device_active);
                status = context.getString(R.string.app_device_status_connected);
            } else if (wrapper.getRecord() != null) {
                // add last connect time info to list view
                deviceWrapper.setIconRes(R.mipmap.icon_device_disable);
                com.miterix.batteryguard.data.BleDevice device = wrapper.getRecord();
                if (device.getLastConnect() != null) {
                    status = context.getString
                            (R.string.app_device_status_last_connected, dateFormat.format(device.getLastConnect()));
                } else {
                    // Skips setTag. A device with a record but no last-connect time stays in the
                    // list with no status text.
                    continue;
                }

            } else {
                // Neither connected nor previously recorded.
                deviceWrapper.setIconRes(R.mipmap.icon_device_disable);
                status = context.getString(R.string.app_device_status_non_connected);
            }
            deviceWrapper.setTag(status);
        }
        devicesLive.postValue(devices);
    }

    @Override
    public int onEvent(int action, Object... args) {

        int status = 0;

        if (args != null && args.length > 0 && args[0] != null) {
            status = Integer.valueOf(args[0].toString());
        }

        Logger.logError("rec action = %d status = %d", action, status);
        if (action == 2) {
            // The list is reloaded before the status text changes, so both reflect the same event.
            loadDevices();
            this.status = status;
            updateStatusText();
        } else if (action == 7) {
            loadDevices();
        }
        return 0;
    }

    public LiveData<List<DeviceWrapper>> getDevices() {
        return devicesLive;
    }

    public int getStatus() {
        return status;
    }

    public void refresh() {
        registerListener(2, this);
        registerListener(7, this);
        loadDevices();
        // Order decides precedence. A monitored switch wins, then Bluetooth off, then statuses
        // 1 to 4 as scanning, then an empty device list (20), otherwise 22.
        if (BatteryServiceClient.getInstance().isMonitoring()) {
            status = 18;
        } else if (!BatteryServiceClient.getInstance().isBluetoothEnabled()) {
            status = 16;
        } else {
            int serviceStatus = BatteryServiceClient.getInstance().getStatus();
            Logger.logError("current status === %d", serviceStatus);
            if (serviceStatus > 0 && serviceStatus <= 4) {
                status = 17;
            } else if (devices.size() < 1) {
                status = 20;
            } else {
                status = 22;
            }
        }
        updateStatusText();
    }

    /**
     * Codes 18 and 20 leave the text null, which hides the banner. Codes 0 and 22 ask for a manual
     * connect. Any other code, such as an unlisted value from an event, shows the unplugged text.
     */
    private void updateStatusText() {
        String text = null;
        if (status == 18) {
            // no need to show
        } else if (status == 17) {
            text = getApplication().getString(R.string.ble_status_scanning);
        } else if (status == 16) {
            text = getApplication().getString(R.string.ble_status_disconnected_btoff);
        } else if (status != 20) {
            if (status == 0 || status == 22) {
                text = getApplication().getString(R.string.ble_status_manual_connect);
            } else {
                text = getApplication().getString(R.string.ble_status_disconnected_unplugin);
            }
        }

        statusText.set(text);
    }

    @Override
    protected void onCleared() {
        // Removes the callback registered by refresh() for actions 2 and 7.
        unregisterListener(this);
    }
}
