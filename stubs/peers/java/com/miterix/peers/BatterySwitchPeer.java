package com.miterix.peers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.miterix.batteryguard.blemanager.BleUuids;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE battery charging switch (a device; test class path only), built on
 * Robolectric's Bluetooth shadows. It sits between a charger and the phone: while it is in range
 * it advertises its name (starting with "Batt") to the LE scans the adapter runs, and on a GATT
 * connection it serves the switch's service (BleUuids: a read characteristic with notify and the
 * 0x2902 descriptor, a write characteristic). It holds the 5-byte charge state of pub.ChargeState
 * (byte 0: 0x50 normal, 0x5A fast, 0xA5 off; byte 2: flags, 0x0F = fast available; byte 3: the
 * last state; byte 4: the counter), answers reads with it, applies each write (state and counter)
 * and notifies the change. Its answers come on the main looper after a short delay, as a radio's
 * would. With the charger plugged and its output on, the phone is plugged: it then sends the
 * battery broadcasts the phone would (sticky ACTION_BATTERY_CHANGED, POWER_CONNECTED and
 * DISCONNECTED). Robolectric's adapter changes state without ACTION_STATE_CHANGED, so the stand-in
 * also announces the adapter's state changes, as the phone's Bluetooth stack does.
 */
public final class BatterySwitchPeer {
    private static final long DELAY = 100L;
    private static final long TICK = 500L;

    public final String name;
    public final String address;
    /** The charge state, ChargeState's layout. */
    public final byte[] state = {0x50, 0, 0x0F, 0x50, 0};
    /** Every value written to the switch, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    /** False: out of range or mute; it neither advertises nor answers. */
    public boolean answering = true;
    /** Connection attempts the phone's stack gives up on (status 133) before it answers again. */
    public int failedConnections = 0;
    /** The GATT status it answers writes with; not 0 refuses them. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** The phone's battery: percent and temperature (0.1 °C). */
    public int level = 50;
    public int temperature = 300;
    /** Whether this one announces the adapter's state changes (one stand-in is enough). */
    public boolean announcesAdapter = true;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private boolean charger;
    private Boolean phonePlugged;
    private int adapterState = -1;
    private BluetoothGattService service;

    public BatterySwitchPeer(Context context, String name, String address) {
        this.context = context;
        this.name = name;
        this.address = address;
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        handler.post(this::tick);
    }

    /** The phone's battery as the system would broadcast it with the current power. */
    public void sendBattery() {
        boolean plugged = charger && state[0] != (byte) 0xA5;
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, !plugged ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : level >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING);
        context.sendStickyBroadcast(battery);
        if (phonePlugged == null || phonePlugged != plugged) {
            phonePlugged = plugged;
            context.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED
                    : Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /** Plugs the charger into the switch, or pulls it. */
    public void plugCharger(boolean plugged) {
        charger = plugged;
        sendBattery();
    }

    /** The connection drops (out of range for a moment); the app may connect again. */
    public void dropConnection() {
        for (BluetoothGatt gatt : gatts) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected()) {
                shadow.notifyDisconnection(address);
            }
        }
    }

    private void tick() {
        int current = adapter.getState();
        if (announcesAdapter && adapterState != -1 && current != adapterState) {
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE,
                            current == BluetoothAdapter.STATE_ON ? current : BluetoothAdapter.STATE_TURNING_OFF));
        }
        adapterState = current;
        if (answering && adapter.isEnabled()) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, new byte[0]);
            }
        }
        handler.postDelayed(this::tick, TICK);
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Radio(gatt, shadow.getGattCallback()));
        shadow.addDiscoverableService(service());
        shadow.allowCharacteristicNotification(read());
        gatts.add(gatt);
        handler.postDelayed(() -> {
            if (answering) {
                shadow.notifyConnection(address);
            }
        }, DELAY);
    }

    private BluetoothGattService service() {
        if (service == null) {
            service = new BluetoothGattService(UUID.fromString(BleUuids.SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                    UUID.fromString(BleUuids.READ_CHARACTERISTIC),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.NOTIFY_DESCRIPTOR),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(read);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString(BleUuids.WRITE_CHARACTERISTIC),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        read().setValue(state.clone());
        return service;
    }

    private BluetoothGattCharacteristic read() {
        return service.getCharacteristic(UUID.fromString(BleUuids.READ_CHARACTERISTIC));
    }

    /** Carries the switch's answers to the app's callback after the radio's delay. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private boolean notifying;

        Radio(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void later(Runnable answer) {
            handler.postDelayed(() -> {
                // a closed gatt hears nothing more, as on the phone
                if (answering && !shadowOf(gatt).isClosed()) {
                    answer.run();
                }
            }, DELAY);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The phone's own stack reports this, switch or not.
                handler.postDelayed(() -> app.onConnectionStateChange(gatt, status, newState), DELAY);
            } else if (failedConnections > 0) {
                failedConnections--;
                handler.postDelayed(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), DELAY);
            } else {
                later(() -> app.onConnectionStateChange(gatt, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> {
                c.setValue(state.clone());
                app.onCharacteristicRead(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> {
                writes.add(value);
                if (writeStatus == BluetoothGatt.GATT_SUCCESS && value.length == state.length) {
                    state[0] = value[0];
                    state[3] = value[0];
                    state[4] = value[4];
                }
                app.onCharacteristicWrite(gatt, c, writeStatus);
                if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattCharacteristic read = read();
                    read.setValue(state.clone());
                    if (notifying) {
                        app.onCharacteristicChanged(gatt, read);
                    }
                    sendBattery();
                }
            });
        }
    }
}
