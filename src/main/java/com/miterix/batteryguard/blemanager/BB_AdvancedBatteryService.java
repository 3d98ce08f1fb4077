/*
 * Runs a bound service that scans for BLE peripherals whose name starts with "Batt", connects to
 * one over GATT, and reads and writes its charge-control characteristic in response to phone
 * battery and Bluetooth adapter broadcasts. GATT callbacks and broadcasts mostly hand their
 * results to handleMessage as numbered events, and handleMessage works as a state machine over
 * bleState and serviceStatus, chaining events with delays. Event 22 acts as a watchdog that each
 * read, write or connect response cancels. A check runs 278 (adapter on), 25 (history or scan),
 * 267/270 (connect candidates in turn), 515/519/516 (discover, notify, read), then 257/258/259/265
 * (send toggles, verify, save the device record). Teardown goes through abortConnection and
 * releaseBluetooth, which turn the adapter off only when this service turned it on.
 */
package com.miterix.batteryguard.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.miterix.batteryguard.data.BleDeviceDatabase;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.ChargeState;
import com.miterix.batteryguard.pub.ServiceStatusReceiver;
import com.miterix.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Depends on fields and helpers of BaseBleService such as serviceStatus, resultCode, batteryStatus
 * and the sendMessage/removeMessage family, which all event handling below relies on.
 */
public class BB_AdvancedBatteryService extends BaseBleService {

    /**
     * Serializes the bleState check and the GATT read or write in the three send/read helpers, and
     * the devices/scanIndex walk in connectNextDevice and hasNextDevice.
     */
    private static final Object LOCK = new Object();

    /**
     * Set when startLeScan succeeds and cleared by event 19 or releaseBluetooth; while it is true
     * a new scan request only schedules a stop instead of starting a second scan.
     */
    private boolean scanning;
    private boolean shutdownOnExit;  // shutdown the bluetooth if it was opened by the service.
    /**
     * Taken from the adapter at events 278 and 280 and updated by stateReceiver; it gates
     * reconnect attempts, event 267 and the timestamp in releaseBluetooth.
     */
    private boolean bluetoothEnabled;
    /**
     * Set to 1 while waiting for the adapter, 2 when a scan starts, at least 3 after it stops, 4
     * on a connect call, 5 on STATE_CONNECTED, 6 on disconnect or timeout and -1 on release; every
     * read or write requires 5.
     */
    private int bleState = -1;
    private int lastState = -1;

    private BluetoothGatt gatt;
    /**
     * Holds the handle that disconnectGatt closed so the following disconnect callback for the
     * same device is counted as requested and not retried; event 276 clears it 5 s after a
     * disconnect made while connecting.
     */
    private BluetoothGatt previousGatt;

    private final IntentFilter stateChangedFilter = new IntentFilter(
            BluetoothAdapter.ACTION_STATE_CHANGED);

    public static final UUID SERVICE_UUID = UUID.fromString(BleUuids.SERVICE);
    public static final UUID READ_CHAR_UUID = UUID.fromString(BleUuids.READ_CHARACTERISTIC);
    public static final UUID WRITE_CHAR_UUID = UUID.fromString(BleUuids.WRITE_CHARACTERISTIC);

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * currentState mirrors the last data read or notified from the device, backupState holds the
     * data before a local change so a failed write can roll back, and pendingState holds the last
     * value sent, which event 265 re-sends if the device differs.
     */
    private ChargeState currentState = new ChargeState();
    private ChargeState backupState = new ChargeState();
    private ChargeState pendingState = new ChargeState();

    /**
     * Status of the last write callback; event 519 reads back right away when it is 0 and waits
     * 800 ms through event 518 otherwise.
     */
    private int lastWriteStatus;
    /**
     * Set when notification setup starts in event 515 and cleared by the first 519, so a repeated
     * descriptor callback is ignored.
     */
    private boolean notificationsPending;
    /**
     * The characteristic whose notifications are currently on; null means they still have to be
     * enabled, which events 515 and 516 test.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    private long lastActivityTime = 0L;
    /**
     * Release time recorded by releaseBluetooth; event 278 refuses to start a new check within 25
     * s of it. releaseMarked, set once 278 has seen the timestamp, keeps the next release from
     * refreshing it.
     */
    private long lastReleaseTime = -1L;
    private long lastOpTime = 0L;
    private boolean releaseMarked = false;

    /**
     * Address of the device last passed to connectDevice; connectDevice(null) reconnects to it,
     * and the binder and event 265 find its entry by it.
     */
    private String targetAddress;
    /**
     * Set once a scan has started in this check; event 267 scans only if this is false when the
     * candidates run out, and reports failure otherwise.
     */
    private boolean scanRequested;
    private boolean deviceFound;
    /**
     * devices and deviceAddresses are parallel lists: every add and clear touches both, so an
     * index from deviceAddresses.indexOf selects the matching BleDevice.
     */
    private ArrayList<BleDevice> devices = new ArrayList<>();
    private ArrayList<String> deviceAddresses = new ArrayList<>();
    /**
     * Index of the last device tried by connectNextDevice; -1 means none yet in this round, which
     * hasNextDevice treats as a next candidate being available.
     */
    private int scanIndex = -1;
    private int counter = 0;  // Warning: it changed while connecting to diff devices.
    /**
     * Entry from devices for the address being connected, or null for an address never scanned or
     * loaded; its state is updated on each bleState change.
     */
    private BleDevice selectedDevice;
    private BleDeviceDatabase deviceDatabase;
    private Context appContext;

    /**
     * Binder handed out by onBind; its getters read service fields directly rather than posting
     * events.
     */
    private final IBinder binder = new IAdvancedBatteryService.Stub() {

        @Override
        public long getMillisToFull(int level) {
            return previousStatusReceiver.getTime(level);
        }

        @Override
        public boolean isBluetoothEnabled() {
            return bluetoothAdapter.isEnabled();
        }

        @Override
        public boolean isSwitchCharging() {
            // When no device data has been read yet, this starts a read and answers false for now;
            // a later call sees the loaded state.
            if (!currentState.isLoaded()) {
                readBatteryState(true);

                return false;
            } else {
                return currentState.isCharging();
            }
        }

        @Override
        public boolean isMonitoring() {
            return BB_AdvancedBatteryService.this.isDeviceConnected();
        }

        @Override
        public int getBatteryLevel() {
            // read the battery level from current device.
            if (currentState == null) {
                return -86;
            }

            return currentState.getLevel();
        }

        @Override
        public int getServiceStatus() {
            return serviceStatus;
        }

        @Override
        public List<BleDevice> getDevices() {
            // Returns a new list so callers cannot change the service's scan results.
            return new ArrayList<>(devices);
        }

        @Override
        public BleDevice getCurrentDevice() {
            if (BB_AdvancedBatteryService.this.isDeviceConnected()) {
                // Reports the device only while connected and only if targetAddress is still in
                // the scan or history list.
                int index = deviceAddresses.indexOf(targetAddress);
                return index >= 0 ? devices.get(index) : null;
            }

            return null;
        }
    };

    /**
     * Built by prepareCharacteristics after service discovery, keyed by BleUuids.READ_KEY and
     * WRITE_KEY; null until the first discovery, which makes the read and write helpers return 1.
     */
    private HashMap<Integer, BluetoothGattCharacteristic> characteristics = null;

    /**
     * Lets checkDevice wait 10 s once on a disconnected device before it falls back to
     * reconnecting with event 267.
     */
    private boolean m_disconnectNotified = false;
    /**
     * Set after a fast-switch notification so the next ordinary notification does not post a
     * second 274 for the same switch.
     */
    private boolean m_fastSwitchProcessing = false;
    private boolean m_receiverRegistered = false;
    /**
     * True while checkBatteryMonitor wants phone battery broadcasts; unregisterBatteryReceiver
     * keeps the receiver while it is set.
     */
    private boolean m_batteryMonitoring = false;

    /**
     * Failed passes of event 265; the second failure in a row gives up on the current device.
     */
    private int m_timeoutCount;
    private int m_eventCount;
    /**
     * arg1 of the event 278 that started the check; a value of 1 forces a fresh scan in event 25
     * even when history devices exist.
     */
    private int m_pendingCheck;
    /**
     * First of a pair of 260/261 events being debounced by handleExternalEvent, with
     * m_uePendingTime as its arrival time; -1 means none pending.
     */
    private int m_pendingUserEvent = -1;
    private long m_uePendingTime = -1L;
    /**
     * Unexpected disconnects since the last successful connect; only the first one is retried
     * through event 33.
     */
    private int m_reconnectTimes;

    /**
     * Collects named devices whose name starts with "Batt", once per address, and posts event 17
     * for the first match of each scan so connecting can start before the scan ends.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (TextUtils.isEmpty(device.getAddress())) {
                return;
            }
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            if (!device.getName().startsWith("Batt")) {
                return;
            }

            // Scan callbacks repeat for the same device, so the address list filters duplicates
            // and keeps the two lists parallel.
            if (!deviceAddresses.contains(device.getAddress())) {
                deviceAddresses.add(device.getAddress());
                BleDevice bd = new BleDevice(device.getName(), device.getAddress());
                devices.add(bd);

                Logger.logError("scan device: %s - %s", bd.getName(), bd.getAddress());
                if (!deviceFound) {
                    sendEvent(17);
                    deviceFound = true;
                }
            }
        }
    };

    /**
     * Applies a charge command to currentState and writes it to the device. Returns 1 without a
     * GATT or characteristics, 4100 when not connected, 4104 when a fast command would not change
     * the fast state, otherwise the write status. On a failed write currentState is restored from
     * backupState; on success the value is copied to pendingState and event 22 is armed for 18 s.
     */
    private int sendChargeParam(int mode, byte[] data) {
        if (gatt == null || characteristics == null) {
            return 1;
        }

        synchronized (LOCK) {
            if (bleState != 5) {
                return 4100;
            }
            BluetoothGattCharacteristic characteristic = characteristics.get(BleUuids.WRITE_KEY);
            if (characteristic == null) {
                return 1;
            }

            // Example: data {-1} from sendCommandMode1(1) advances only if fast mode is off, and
            // data {0} only if it is on; null data advances unconditionally.
            if (mode == 1) { // fast charge/discharge
                if (data == null || data.length <= 0) {
                    backupState.setData(currentState.getData());
                    currentState.advance();
                } else {
                    byte d = data[0];
                    if (d != 0 && currentState.isFastMode() && !currentState.isFastOn()) {
                        backupState.setData(currentState.getData());
                        currentState.advance();
                    } else if (d == 0 && currentState.isFastMode() && currentState.isFastOn()) {
                        backupState.setData(currentState.getData());
                        currentState.advance();
                    } else {
                        return 4104;
                    }
                }
            } else if (mode == 0) {  // normal charge/discharge
                if (data == null || data.length <= 0) {
                    // for toggle current state(charge <-> discharge)
                    backupState.setData(currentState.getData());
                    currentState.toggle();
                } else {
                    byte d = data[0];
                    backupState.setData(currentState.getData());
                    // Any non-zero byte selects mode 1 and zero selects -1, so sendCommandMode0(1)
                    // sends {-1} and means 1, and sendCommandMode0(-1) sends {0} and means -1.
                    currentState.switchMode(d != 0 ? 1 : -1);
                }
            }

            // The written value comes from advanceCounter on the modified state, so each command
            // carries a new counter value.
            characteristic.setValue(currentState.advanceCounter());
            int status = writeCharacteristic(characteristic);
            Logger.logError("Write charat result = %d, param = %s", status,
                    currentState.toString());
            // setSent marks currentState as awaiting acknowledgement; checkDeviceState returns 0
            // while it is set, and the write and read callbacks clear it.
            if (status == 0) {
                lastOpTime = System.currentTimeMillis();
                currentState.setSent(true);
                pendingState.setData(currentState.getData());
                sendMessage(22, 18000L);
            } else {
                currentState.setData(backupState.getData());
            }

            return status;
        }

    }

    /**
     * Rebuilds the characteristics map from the discovered services. Returns 4098 when the service
     * or a characteristic is missing, 4099 when the read one lacks PROPERTY_READ or the write one
     * lacks PROPERTY_WRITE, and 0 once both are stored.
     */
    private int prepareCharacteristics(BluetoothGatt ble) {
        if (ble == null) {
            return 1;
        }

        if (characteristics == null) {
            characteristics = new HashMap<>();
        }
        characteristics.clear();

        BluetoothGattService sv = ble.getService(SERVICE_UUID);
        if (sv == null) {
            return 4098;
        }
        BluetoothGattCharacteristic characteristic = sv.getCharacteristic(READ_CHAR_UUID);
        if (characteristic == null) {
            return 4098;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return 4099;
        }
        characteristics.put(BleUuids.READ_KEY, characteristic);
        characteristic = sv.getCharacteristic(WRITE_CHAR_UUID);
        if (characteristic == null) {
            return 4098;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            return 4099;
        }
        characteristics.put(BleUuids.WRITE_KEY, characteristic);

        return 0;
    }

    /**
     * Writes a given state as is, without the rollback of sendChargeParam; event 265 uses it to
     * push pendingState back to the device. Event 22 is armed for 8 s only when required is true.
     */
    private int writeBatteryState(ChargeState state, boolean required) {
        if (state == null) {
            return 1;
        }

        if (gatt == null || characteristics == null) {
            return 1;
        }
        synchronized (LOCK) {
            if (bleState != 5) {
                return 4100;
            }
            BluetoothGattCharacteristic characteristic = characteristics.get(BleUuids.WRITE_KEY);
            if (characteristic == null) {
                return 1;
            }
            characteristic.setValue(state.advanceCounter());
            int status = writeCharacteristic(characteristic);
            if (status == 0) {
                lastOpTime = System.currentTimeMillis();
                if (required) {
                    sendMessage(22, 8000L);
                }
            }

            return status;
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return 0 if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private int connectDevice(String address) {
        // Returns -4 when no address is given and none was used before, -2 when reusing the open
        // GATT fails, 1 on an exception, and 0 once a connect has been started.
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(targetAddress)) {
            return -4;
        }

        if (TextUtils.isEmpty(address)) {
            address = targetAddress;
        }

        Logger.logError("connect to %s", address);

        // For the same device the existing GATT object is reused through connect() instead of
        // opening a new one.
        if (null != targetAddress && address.equals(targetAddress) && gatt != null) {
            if (gatt.connect()) {
                return 0;
            } else {
                return -2;
            }
        }

        // A GATT for another device is disconnected first; the short sleep gives the stack time
        // before connectGatt opens the next link.
        if (gatt != null) {
            disconnectGatt();

            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {

            }
        }

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // below turns that into status 1.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

            if (device == null) {
                return -4;
            }

            // autoConnect is false, so this is a direct connect; the result arrives in
            // gattCallback.onConnectionStateChange.
            gatt = device.connectGatt(appContext, false, gattCallback);
            targetAddress = address;
            lastWriteStatus = 0;

            int index = deviceAddresses.indexOf(address);
            selectedDevice = index >= 0 ? devices.get(index) : null;

            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();

            return 1;
        }
    }

    /**
     * Reads the state characteristic; the value arrives in onCharacteristicRead. Returns 1 without
     * GATT or characteristics, 4100 when not connected, and 4102 when the last write was under 500
     * ms ago.
     */
    private int readBatteryState(boolean required) {
        if (gatt == null || characteristics == null) {
            return 1;
        }
        synchronized (LOCK) {
            if (bleState != 5) {
                return 4100;
            } else if (System.currentTimeMillis() - lastOpTime < 500) {
                return 4102;
            }

            BluetoothGattCharacteristic characteristic = characteristics.get(BleUuids.READ_KEY);
            if (characteristic == null) {
                return 1;
            }

            int status = readCharacteristic(characteristic);
            Logger.logError("read charact result = %d", status);
            if (status == 0) {
                if (required) {
                    sendMessage(22, 8000L);
                }
            }
            return status;
        }
    }

    /**
     * Turns GATT results into state updates and posted events; except for the connect case, the
     * next step is always taken by handleMessage.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Scratch state used to parse a notification before deciding whether it replaces
        // currentState.
        private ChargeState state = new ChargeState();

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status,
                                            int newState) {
            // Reaching STATE_CONNECTED starts service discovery at once; the watchdog is cleared
            // only if discovery began, so a failed start still ends in event 22.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                lastActivityTime = System.currentTimeMillis();
                bleState = 5;
                if (null != selectedDevice) {
                    selectedDevice.setState(bleState);
                }

                if (gatt.discoverServices()) {
                    removeMessage(22);
                } else {
                    Logger.logError("remote service discover start failed..");
                }

                m_reconnectTimes = 0;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                removeMessage(22);

                // Note: After a successful connected, the device was disconnected.
                Logger.logError("Ble disconnected, manual = %s", previousGatt != null);
                boolean unexpected = previousGatt == null || !previousGatt.getDevice()
                        .equals(bluetoothGatt.getDevice());
                if (unexpected && bluetoothEnabled) {
                    m_reconnectTimes++;
                    // Example: the first unexpected drop makes m_reconnectTimes 1, which is below
                    // 2, so event 33 reconnects; a second drop before reaching STATE_CONNECTED
                    // makes it 2 and falls through.
                    if (m_reconnectTimes < 2) {
                        sendMessage(33, bluetoothGatt, 100L);

                        return;
                    }
                }

                handleDisconnect(bluetoothGatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            lastActivityTime = System.currentTimeMillis();
            // Processing is delayed by 2 s through event 515, which maps the characteristics and
            // enables notifications.
            sendMessage(515, status, gatt, 2000L);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            Logger.logError("Read status: " + status);
            lastActivityTime = System.currentTimeMillis();

            removeMessage(22);

            // Only successful reads of the state characteristic update currentState and counter;
            // failures still post 516 so handleMessage can retry.
            if (READ_CHAR_UUID.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    currentState.setData(characteristic.getValue());
                    currentState.setSent(false);
                    counter = currentState.getCounter();
                    Logger.logError("controlinfo : s = %s, counter = %d",
                            currentState.toString(), currentState.getCounter());
                }
                // arg2 0 marks a read result for event 516, as opposed to 1 for a write result.
                sendMessageSafely(516, status, 0, characteristic);
            }
        }

        // A fast-switch notification is only reported as event 274 and does not replace
        // currentState; any other notification replaces it and is reported only when its content
        // differs from the previous state.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            lastActivityTime = System.currentTimeMillis();
            state.setData(characteristic.getValue());
            if (state.isFastSwitch()) {
                Logger.logError("Fast switch changed.");
                sendMessageSafely(274, state.isCharging() ? 1 : 0, state.getLevel(),
                        null);
                m_fastSwitchProcessing = true;

                return;
            }

            // The comparison uses the state before it is overwritten; afterwards both would be
            // equal.
            boolean equals = state.equals(currentState);
            currentState.setData(characteristic.getValue());
            currentState.setSent(false);
            Logger.logError("Charact changed, current data = %s, counter = %d",
                    currentState.toString(), counter);

            // Example: a fast-switch notification sets the flag and posts 274, so the ordinary
            // notification right after it updates currentState without a second 274, then clears
            // the flag.
            if (!m_fastSwitchProcessing && !equals) {
                sendMessageSafely(274, currentState.isCharging() ? 1 : 0,
                        currentState.getLevel(), null);
            }

            m_fastSwitchProcessing = false;
        }

        // Success adopts the written bytes as the new rollback point; failure rolls back a change
        // still marked as sent and reports through event 516 with arg2 1.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            lastActivityTime = System.currentTimeMillis();
            removeMessage(22);

            Logger.logError("Write status: " + status);
            if (WRITE_CHAR_UUID.equals(characteristic.getUuid())) {
                lastWriteStatus = status;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    currentState.setSent(false);
                    backupState.setData(characteristic.getValue());
                    return;
                }

                if (currentState.isSent()) {
                    // discard the previous modification.
                    currentState.setData(backupState.getData());
                }

                sendMessageSafely(516, status, 1, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Logger.logError("Descriptor write status: " + status);
            // Only the notification descriptor matters; its write result goes to event 519 after 1
            // s to finish the connect sequence.
            if (UUID.fromString(BleUuids.NOTIFY_DESCRIPTOR).equals(descriptor.getUuid())) {
                sendMessage(519, status, 1000L);
            }
        }

    };

    /**
     * Central dispatcher of the service: each case advances the scan, connect, check or charge
     * flow and usually schedules the next event. Cases that break instead of returning reach the
     * sendEvent(267) at the end.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        final int event = msg.what;

        // What 0 with an Intent payload is handed to handleIntent, so those messages never reach
        // the numbered cases.
        if (event == 0 && msg.obj != null && msg.obj instanceof Intent) {
            return handleIntent((Intent) msg.obj);
        }

        // Watchdog expiry: with bleState 1 the adapter never came on, so the task is aborted with
        // resultCode 16; otherwise connecting is retried through event 267 after 1 s.
        if (event == 22) {
            removeMessage(22);

            if (bleState == 1) {
                resultCode = 16;
                abortConnection();
                m_enquiry = false;
            } else if (bleState != 4 && isDeviceConnected()) {
                // restart the enquiry action.
                sendMessage(267, 1000L);
                Logger.logError("RD/WR Timeout!");
            } else {
                sendMessage(267, 1000L);
            }

            Logger.logError("Ble service timeout - %d status = %d", bleState, serviceStatus);
            if (connectRequested) {
                connectRequested = false;
            }

            // Whatever the branch, the link is then treated as down, so a late response cannot be
            // acted on as connected.
            bleState = 6;
            if (selectedDevice != null) {
                selectedDevice.setState(bleState);
                notifyState(7, bleState, 1);
            }

            return true;
        }

        // Adapter state change posted by stateReceiver, or directly by event 278 when the adapter
        // was already on; it also clears the watchdog armed by enableBluetooth.
        if (event == 25) {
            // bluetooth adapter state: a non-zero arg1 means it is going off.
            int arg1 = msg.arg1;
            removeMessage(22);
            if (arg1 != 0) {
                resultCode = 16;
                abortConnection();
                return false;
            }
            // A connect request made while the adapter was off resumes here with the stashed
            // address through event 270.
            if (connectRequested) {
                sendMessage(270, pendingAddress, 3000L);
                return false;
            }
            // Scan results from an earlier check are dropped and replaced by saved devices from
            // the database.
            clearDevices();
            loadHistoryDevices();
            notifyState(7, 0, 0);
            // Example: with m_pendingCheck 1 isDeviceListEmpty is true even when history exists,
            // so a fresh scan starts through event 266.
            if (isDeviceListEmpty(m_pendingCheck)) {
                sendEvent(266);
                m_pendingCheck = 0;
                return false;
            }
            if (devices.size() <= 0) {
                return false;
            }
            Logger.logError("Has history, directly connected.");
            // With saved devices, connecting starts after 3 s without scanning.
            sendMessage(270, 3000L);
            return false;
        }

        if (event == 263) {
            Intent intent = null;
            if (msg.obj != null && msg.obj instanceof Intent) {
                intent = (Intent) msg.obj;
            }

            if (intent != null) {
                updateBattery(intent);
            } else {
                refreshBatteryStatus();
                notifyBatteryStatus();
            }

            checkBatteryMonitor();
            return false;
        }

        String address = null;
        switch (event) {
            // 266 starts a scan only when no scan, connect or device check is in progress and
            // otherwise falls through into 16.
            case 266:
                if (serviceStatus == 4 || serviceStatus == 2 || serviceStatus == 3) {
                    return false;
                }
                // fall through: start scanning.
            case 16:
                // Already scanning: only a stop in 10 s is scheduled.
                if (scanning) {
                    sendMessage(19, 10000L);
                    return false;
                }
                Logger.logError("Beginning to start scanning. %d(%d), result = %d", bleState, 1, 1);
                if (!bluetoothAdapter.startLeScan(leScanCallback)) {
                    Logger.logError("startLeScan error.");
                    abortConnection();
                    return false;
                }
                // After a successful start, event 18 fires after 4 s and schedules the stop event
                // 19 another 4 s later.
                bleState = 2;
                scanning = true;
                deviceFound = false;
                scanRequested = true;
                serviceStatus = 2;
                sendMessage(18, 4000L);
                return false;
            // 17 (first match found) and 18 (scan timer) start connecting unless the scan is an
            // enquiry, which only lists devices; only 18 schedules the stop.
            case 17:
            case 18:
                if (!m_enquiry) {
                    sendEvent(270);
                }
                if (event == 18) {
                    sendMessage(19, 4000L);
                }
                notifyState(7, 0, 2);
                return false;
            // Stops the scan. For an enquiry, resultCode 17 becomes 20 with no devices and 0
            // otherwise before the task is finished.
            case 19:
                if (!scanning) {
                    return false;
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
                if (m_enquiry) {
                    if (resultCode == 17) {
                        resultCode = devices.isEmpty() ? 20 : 0;
                    }
                    finishTask(false);
                    m_enquiry = false;
                }
                if (bleState < 3) {
                    bleState = 3;
                }
                removeMessage(19);
                return false;
            // Deferred request to enable notifications for the characteristic in msg.obj.
            case 32:
                removeMessage(32);
                if (msg.obj != null) {
                    Logger.logError("Set notification event.");
                    enableNotification((BluetoothGattCharacteristic) msg.obj, true);
                }
                return false;
            // Reconnect after an unexpected drop: notifications are turned off,
            // connectDevice(null) reuses targetAddress, and any failure is handled as a final
            // disconnect.
            case 33: {
                enableNotification(notifyCharacteristic, false);
                int status = connectDevice(null);
                Logger.logError("reconnect check result = %d", status);
                if (status != 0) {
                    handleDisconnect((BluetoothGatt) msg.obj);
                    return false;
                }
                if (isDeviceConnected()) {
                    // Marking the state as sent makes event 519 read the device again once
                    // notifications are back.
                    currentState.setSent(true);
                }
                sendMessage(22, 8000L);
                return false;
            }
            // One-time start-up: anything but serviceStatus -1 means it already ran. With
            // serviceMode other than 2 the result is 23, with 2 it is 0, and the first check is
            // requested through 278.
            case 256:
                if (serviceStatus > -1) {
                    return false;
                }
                serviceStatus = 0;
                if (serviceMode != 2) {
                    resultCode = 23;
                } else {
                    resultCode = 0;
                }
                BatteryGuard.getInstance(this).register(this);
                refreshBatteryStatus();
                notifyProgress(4, 0);
                notifyBatteryStatus();
                sendEvent(278);
                return false;
            // Starts the device check: serviceStatus 4 and zeroed counters, then 258 sends the
            // first toggle. When a check is already running only the 265 verifier is kept
            // scheduled.
            case 257:
                removeMessage(257);
                if (serviceStatus == 4) {
                    if (!hasMessage(265)) {
                        sendMessage(265, 10000L);
                    }
                    return false;
                }
                serviceStatus = 4;
                checkStatus = 0;
                m_timeoutCount = 0;
                m_eventCount = 0;
                m_disconnectNotified = false;
                resultCode = 17;
                notifyProgress(resultCode, event);
                sendEvent(258);
                return false;
            // checkDevice sends a toggle and schedules 265; 258 and 259 only select which
            // checkStatus the verification will see.
            case 258:
            case 259:
                checkDevice(event);
                return false;
            // 260 also ends any enquiry before it goes with 261, 268 and 275 to
            // handleExternalEvent.
            case 260:
                m_enquiry = false;
                // fall through
            case 261:
            case 268:
            case 275:
                handleExternalEvent(event);
                return false;
            // Verifies a command 10 to 17 s after it was sent. A pass needs bleState 5 and
            // checkDeviceState 1; each failed pass increments m_timeoutCount.
            case 265: {
                if (serviceStatus != 4 && serviceStatus != 5) {
                    return false;
                }
                Logger.logError("Timeout count = %d, check status = %d", m_timeoutCount, checkStatus);
                m_timeoutCount++;
                if (bleState == 5 && checkDeviceState() == 1) {
                    m_timeoutCount = 0;
                    if (serviceStatus == 4) {
                        if (checkStatus == 17) {
                            // On the 259 pass a mismatch between the device and the last value
                            // sent is corrected by writing pendingState again before monitoring
                            // starts.
                            if (!currentState.sameAs(pendingState)) {
                                writeBatteryState(pendingState, false);
                            }
                            setMonitoring(true, -1);
                            int index = deviceAddresses.indexOf(targetAddress);
                            Logger.logError("search id = %d, for %s", index, deviceAddresses);
                            if (index <= -1) {
                                return false;
                            }
                            BleDevice device = devices.get(index);
                            if (device != null) {
                                com.miterix.batteryguard.data.BleDevice record = device.getRecord();
                                boolean exists;
                                // The record is taken from the device entry, then from the
                                // database by address, and only then created; exists stays false
                                // only when a new record is built.
                                if (record == null && (record = deviceDatabase.deviceDao()
                                        .findByAddress(device.getAddress())) == null) {
                                    record = new com.miterix.batteryguard.data.BleDevice();
                                    record.setDeviceAddr(device.getAddress());
                                    record.setDeviceName(device.getName());
                                    exists = false;
                                } else {
                                    exists = true;
                                }
                                record.setType(1);
                                record.setLastConnect(new Date(System.currentTimeMillis()));
                                // Known records are updated with the new type and last connect
                                // time; new ones are inserted and attached to the entry so the
                                // next pass updates them.
                                if (exists && record.getRecordId() != null) {
                                    deviceDatabase.deviceDao().update(record);
                                    return false;
                                }
                                Logger.logError("save ble device id = %d",
                                        deviceDatabase.deviceDao().insert(record));
                                device.setRecord(record);
                                return false;
                            }
                            Logger.logError("Ble device for idx is null????");
                        } else if (checkStatus == 16) {
                            sendEvent(259);
                            return false;
                        } else {
                            Logger.logError("NOT SHOULD HERE! - %d", checkStatus);
                        }
                        return false;
                    }
                    if (serviceStatus == 5) {
                        finishTask(true);
                        notifyState(6, currentState.isCharging() ? 1 : 0, currentState.getLevel());
                    }
                    return false;
                }
                // Example: the first failed pass makes the count 1 and retries after 13 s; the
                // second makes it 2, sets resultCode 22 and either moves to the next device
                // through 267 during a check or aborts.
                if (m_timeoutCount >= 2) {
                    resultCode = 22;
                    m_timeoutCount = 0;
                    if (serviceStatus == 4) {
                        break;
                    }
                    abortConnection();
                    return false;
                }
                sendMessage(event, 13000L);
                return false;
            }
            // Normal switch request with the mode in arg1; success marks serviceStatus 5 and
            // verifies after 10 s.
            case 269:
                if (serviceStatus != 5) {
                    int status = sendCommandMode0(msg.arg1);
                    Logger.logError("Change switch result = %d", status);
                    if (status == 0) {
                        serviceStatus = 5;
                        sendMessage(265, 10000L);
                    }
                }
                return false;
            case 271:
                refreshBatteryStatus();
                // fall through
            case 281:
                // Switching is considered only with phone battery level above 15 and serviceMode
                // 2, and only outside serviceStatus 1 to 5: connected devices get event 269,
                // otherwise a plugged phone starts a new check.
                if (batteryStatus.level > 15 && serviceMode == 2) {
                    if (serviceStatus > 5 || serviceStatus <= 0) {
                        if (isDeviceConnected()) {
                            sendMessageWithArg(269, msg.arg1);
                        } else if (batteryStatus.isPlugged()) {
                            sendEvent(278);
                        }
                    }
                    removeMessage(271);
                }
                return false;
            // Fast switch with the mode in arg1 through sendCommandMode1; on success the new state
            // is reported at once.
            case 272:
                if (isDeviceConnected()) {
                    if (sendCommandMode1(msg.arg1) == 0) {
                        Logger.logError("Fast normal switch success");
                        serviceStatus = 5;
                        sendMessage(265, 10000L);
                        notifyState(6, currentState.isCharging() ? 1 : 0, currentState.getLevel());
                    }
                }
                return false;
            // Device-reported switch from a notification, with charging in arg1 and level in arg2,
            // reported and then verified after 10 s.
            case 274:
                if (isDeviceConnected()) {
                    serviceStatus = 5;
                    sendMessage(265, 10000L);
                    notifyState(6, msg.arg1, msg.arg2);
                }
                return false;
            // Expiry of the timer set by disconnectGatt while connecting; later disconnects are no
            // longer matched to that handle.
            case 276:
                Logger.logError("Empty closed bluetooth time out");
                previousGatt = null;
                return false;
            // 279 is an enquiry: it sets m_enquiry so the scan only lists devices and the power
            // check below is skipped.
            case 279:
                m_enquiry = true;
                Logger.logError("begin to scan device");
                // fall through
            case 278:
                Logger.logError("Begin to check status = %d", serviceStatus);
                if (serviceStatus != 1 && serviceStatus != 4) {
                    if (serviceStatus == 3) {
                        return false;
                    }
                    // Example: a release 10 s ago gives elapsed 10000, below 25000, so the check
                    // is skipped.
                    if (lastReleaseTime != -1L) {
                        long elapsed = System.currentTimeMillis() - lastReleaseTime;
                        Logger.logError("last release timestamp = %d", elapsed);
                        releaseMarked = true;
                        if (elapsed < 25000L) {
                            return false;
                        }
                    }
                    // Ordinary checks run only while external power is connected.
                    if (!isPowerConnected() && !m_enquiry) {
                        return false;
                    }
                    m_pendingCheck = msg.arg1;
                    Logger.logError("prepare to check ble device.");
                    serviceStatus = 1;
                    // With the adapter off, enableBluetooth turns it on and the ON broadcast later
                    // posts 25; with it on, 25 is posted at once.
                    bluetoothEnabled = bluetoothAdapter.isEnabled();
                    if (!bluetoothEnabled) {
                        enableBluetooth();
                    } else {
                        bleState = 1;
                        sendMessageWithArg(25, 0);
                    }
                    resultCode = 17;
                    notifyProgress(resultCode, event);
                }
                return false;
            // Connect to the address in msg.obj. With the adapter off it is stashed in
            // pendingAddress, and event 25 resumes with it once the adapter is on.
            case 280:
                if (msg.obj == null) {
                    return false;
                }
                if (TextUtils.isEmpty(msg.obj.toString())) {
                    return false;
                }
                connectRequested = true;
                bluetoothEnabled = bluetoothAdapter.isEnabled();
                if (!bluetoothEnabled) {
                    if (!enableBluetooth()) {
                        connectRequested = false;
                    }
                    pendingAddress = msg.obj.toString();
                    return false;
                }
                // fall through
            case 270:
                // 270 does nothing while a connect (serviceStatus 3) or device check (4) is
                // running.
                if (serviceStatus == 3 || serviceStatus == 4) {
                    connectRequested = false;
                    return false;
                }
                // fall through
            case 267: {
                // Without an explicit request, connecting needs both Bluetooth and a plugged
                // phone. Example: adapter on, unplugged, two devices known: resultCode is 22 and
                // the task is aborted.
                if (!connectRequested && (!bluetoothEnabled || !batteryStatus.isPlugged())) {
                    resultCode = !bluetoothEnabled ? 16 : devices.size() > 0 ? 22 : 0;
                    abortConnection();
                    return false;
                }
                if (msg.obj != null) {
                    address = msg.obj.toString();
                }
                int status;
                boolean tried;
                // An explicit address wins; otherwise the next device of the list is tried.
                if (TextUtils.isEmpty(address) && !hasNextDevice()) {
                    status = 1;
                    tried = false;
                } else {
                    // A connect is still in progress, so the same event is retried in 2 s.
                    if (bleState == 4) {
                        sendMessage(event, 2000L);
                        return false;
                    }
                    status = connectNextDevice(address);
                    tried = true;
                }
                // serviceStatus 3 marks a connect in progress until discovery and the read finish.
                if (status == 0) {
                    serviceStatus = 3;
                    return false;
                }
                // With all candidates used, a scan is started if none ran in this check; otherwise
                // resultCode 17 becomes 21 when a connect was tried and 20 when none was, and the
                // task fails.
                if (!hasNextDevice()) {
                    if (!scanRequested) {
                        sendMessageWithArg(16, 1);
                        return false;
                    }
                    if (resultCode == 17) {
                        resultCode = tried ? 21 : 20;
                    }
                    notifyFailure(resultCode, 267);
                    abortConnection();
                    return false;
                }
                break;
            }
            // Services were discovered: the characteristics are mapped and notifications are
            // enabled on the read characteristic. When they are already on, 519 is posted directly
            // so the same path continues.
            case 515: {
                int status = msg.arg1;
                Logger.logError("device connected and parsed result = %d, status = %d",
                        status, serviceStatus);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    status = prepareCharacteristics(gatt);
                    if (status == 0) {
                        if (notifyCharacteristic == null) {
                            if (enableNotification(characteristics.get(BleUuids.READ_KEY), true)) {
                                notificationsPending = true;
                            } else {
                                status = 1;
                            }
                        } else {
                            notificationsPending = true;
                            sendMessageWithArg(519, BluetoothGatt.GATT_SUCCESS);
                        }
                    }
                }
                if (status != 0) {
                    connectRequested = false;
                    break;
                }
                return false;
            }
            // Read results have arg2 0; write results (arg2 1) are ignored here. A successful read
            // finishes a connect request, starts the device check when not yet connected, or
            // reports the state; a failed read retries the connect after 200 ms.
            case 516: {
                int status = msg.arg1;
                if (msg.arg2 == 0) {
                    if (status == BluetoothGatt.GATT_SUCCESS && msg.obj != null
                            && msg.obj instanceof BluetoothGattCharacteristic) {
                        if (notifyCharacteristic == null) {
                            enableNotification((BluetoothGattCharacteristic) msg.obj, true);
                        }
                        if (connectRequested) {
                            finishTask(true);
                            connectRequested = false;
                            return false;
                        }
                        if (!isDeviceConnected() && serviceStatus != 5) {
                            sendMessage(257, 2000L);
                            return false;
                        }
                        notifyState(6, currentState.isCharging() ? 1 : 0, currentState.getLevel());
                        return false;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        sendMessage(267, 200L);
                        return false;
                    }
                }
                return false;
            }
            // Posted by handleDisconnect: with the adapter off the task ends; a non-zero arg1
            // means an unexpected disconnect and leads to a reconnect through 267.
            case 517: {
                int status = msg.arg1;
                Logger.logError("Ble disconnected - %d, enabled = %s", status, bluetoothEnabled);
                if (!bluetoothEnabled) {
                    abortConnection();
                    return false;
                }
                if (status != 0) {
                    break;
                }
                return false;
            }
            // Delayed read after a failed write; if the read cannot start, connecting is retried.
            case 518:
                if (readBatteryState(true) != 0) {
                    break;
                }
                return false;
            // Notification setup finished. A state still awaiting acknowledgement is read back
            // (after 800 ms if the last write failed); otherwise a connect request is completed,
            // or the device check is scheduled after 2 s.
            case 519: {
                if (!notificationsPending) {
                    return false;
                }
                notificationsPending = false;
                int status = msg.arg1;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (currentState.isSent()) {
                        if (lastWriteStatus == 0) {
                            status = readBatteryState(true);
                        } else {
                            sendMessage(518, 800L);
                        }
                    } else if (connectRequested) {
                        finishTask(true);
                        connectRequested = false;
                    } else if (serviceStatus != 4 && !isDeviceConnected() && serviceStatus != 5) {
                        sendMessage(257, 2000L);
                    }
                }
                if (status != 0) {
                    break;
                }
                return false;
            }
            default:
                return false;
        }

        // retry the connection check.
        sendEvent(267);
        return false;
    }

    /**
     * Registered for adapter state changes only. ON and TURNING_OFF both become event 25 after 500
     * ms, with arg1 0 for on and the non-zero state value for turning off.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothEnabled = true;
                    sendMessage(25, 0, 500L);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    bluetoothEnabled = false;
                    sendMessage(25, state == 0 ? 1 : state, 500L);
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                sendMessage(263, 0, 0, intent);
            }
        }
    };

    /**
     * Registered on demand by registerBatteryReceiver; each battery broadcast becomes event 263
     * carrying the Intent.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                sendMessage(263, 0, 0, intent);
            }
        }
    };

    /**
     * Runs in onCreate before any event can use bluetoothAdapter; both GATT handles start empty.
     */
    private void initBluetooth() {
        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        gatt = null;
        previousGatt = null;
    }

    /**
     * Clears both parallel lists together and resets scanIndex so hasNextDevice starts a new
     * round.
     */
    private void clearDevices() {
        devices.clear();
        deviceAddresses.clear();
        scanIndex = -1;
    }

    /**
     * Handles 260, 261, 268 and 275 (and the delayed repeat of the first two). Before start-up it
     * only requests event 256; 268 and 275 turn battery broadcasts on and off.
     */
    private boolean handleExternalEvent(int event) {
        if (serviceStatus == -1) {
            sendEvent(256);

            return true;
        }

        if (event == 268) {
            refreshBatteryStatus();
            checkBatteryMonitor();
            notifyEvent(event);

            registerBatteryReceiver();
            return true;
        } else if (event == 275) {
            unregisterBatteryReceiver();

            return true;
        }

        refreshBatteryStatus();
        notifyState(4, event, event);

        Logger.logError("processExternalEvent: status = %d, event = %d", serviceStatus, event);
        // With no device link or check, 260 starts a check and 261 aborts with resultCode 22.
        if (serviceStatus != 4 && serviceStatus != 5 && !isDeviceConnected()) {
            if (event == 260) {
                sendEvent(278);
            } else if (event == 261) {
                resultCode = 22;
                abortConnection();
            }
        } else {
            // While connected or checking, 260/261 are debounced: the first is stored and posted
            // again after 5 s, and that repeat, or another event more than 4 s later, decides
            // whether the device is still switchable.
            if (m_pendingUserEvent == -1) {
                m_pendingUserEvent = event;
                m_uePendingTime = System.currentTimeMillis();
                sendMessage(m_pendingUserEvent, 5000L);
            } else {
                // Example: 260 at 0 s is stored and returns at 5 s; it matches, so with bleState 5
                // it starts a new check only when serviceStatus is 9 and fast mode is off.
                if (m_pendingUserEvent == event || System.currentTimeMillis() - m_uePendingTime > 4000L) {
                    if (bleState == 5
                            && (event == 260
                            || (event == 261
                            && !currentState.isFastMode()))) {
                        if (serviceStatus == 9
                                && !currentState.isFastMode()
                                && event == 260) {
                            sendEvent(278);
                        }
                    } else {
                        Logger.logError("not switch device?");

                        if (!hasMessage(265)) {
                            resultCode = 22;
                            abortConnection();
                        }
                    }
                }
                removeMessage(m_pendingUserEvent);
                m_pendingUserEvent = -1;
                m_uePendingTime = -1L;
            }
            m_eventCount++;
        }

        // endChargeRequested is set only by 260 while serviceStatus is above 4.
        if (serviceStatus > 4) {
            if (event == 260) {
                endChargeRequested = true;
            }
        }

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private void releaseBluetooth() {
        // The release time is stored only when a device address was used, Bluetooth is on and
        // event 278 has not already seen the previous timestamp.
        if (bluetoothEnabled && !releaseMarked && !TextUtils.isEmpty(targetAddress)) {
            lastReleaseTime = System.currentTimeMillis();
            Logger.logError("release and set ble timestamp.");
        }
        releaseMarked = false;
        bleState = -1;
        scanRequested = false;
        m_pendingCheck = 0;
        m_enquiry = false;

        if (bluetoothAdapter != null) {
            if (scanning) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
            }

            if (gatt != null) {
                disconnectGatt();
            }
        }

        // Gives the disconnect time to settle before the adapter may be turned off.
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }

        shutdownBluetooth();
        Logger.logError("releaseBluetooth");
    }

    /**
     * Starts a requested disconnect: the handle moves to previousGatt so its disconnect callback
     * is not retried, the field is cleared so helpers stop using it, and all three states are
     * reset.
     */
    private int disconnectGatt() {
        if (bluetoothAdapter == null) {
            return 0;
        }

        if (gatt == null) {
            return 0;
        }

        removeMessage(23);
        enableNotification(notifyCharacteristic, false);

        previousGatt = gatt;
        gatt.disconnect();

        gatt = null;
        currentState.reset();
        backupState.reset();
        pendingState.reset();
        lastWriteStatus = 0;

        // While a connect is pending (bleState 4) the callback may never come, so previousGatt is
        // cleared after 5 s by event 276.
        if (bleState == 4) {
            sendMessage(276, 5000L);
        }

        return 0;
    }

    /**
     * Turns the adapter off only when enableBluetooth succeeded in this session, then clears the
     * flag so it happens once.
     */
    private void shutdownBluetooth() {
        // Turn off the Bluetooth if we turned it on.
        if (shutdownOnExit) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
            Logger.logError("Bluetooth service will be shutdown.");

            shutdownOnExit = false;
        }
    }

    /**
     * Final disconnect handling: closes the GATT, clears the field when it is the current one, and
     * posts 517 with 4100 when the disconnect was not requested through disconnectGatt and 0 when
     * it was.
     */
    private void handleDisconnect(BluetoothGatt gatt) {
        bleState = 6;
        removeMessage(23);

        boolean unexpected = false;
        m_reconnectTimes = 0;
        connectRequested = false;

        if (selectedDevice != null) {
            selectedDevice.setState(bleState);
        }

        if (gatt != null) {
            enableNotification(notifyCharacteristic, false);
            gatt.close();
            // a closed gatt cannot connect again: the next connect opens a new one
            if (gatt == this.gatt) {
                this.gatt = null;
            }

            unexpected = true;
            if (previousGatt != null && previousGatt.getDevice().equals(gatt.getDevice())) {
                Logger.logError("disconnected %s", previousGatt.getDevice().getAddress());
                previousGatt = null;
                unexpected = false;
            }

            sendMessageSafely(517, unexpected ? 4100 : 0, bleState, gatt);
        }
    }

    /**
     * Posts from callback code; true only when sendMessage returns 0, and any exception yields
     * false.
     */
    private boolean sendMessageSafely(int event, int arg1, int arg2, Object obj) {
        try {
            if (sendMessage(event, arg1, arg2, obj) == 0) {
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Connects to the given address or, without one, to the next list entry. Returns -1 without an
     * adapter, 4103 with Bluetooth off, -4 with nothing to connect and the connectDevice status
     * otherwise; success sets bleState 4 and an 8 s watchdog.
     */
    private int connectNextDevice(String address) {
        if (bluetoothAdapter == null) {
            return -1;
        }

        if (!bluetoothEnabled) {
            return 4103;
        }

        synchronized (LOCK) {
            if (TextUtils.isEmpty(address)) {
                int count = devices.size();
                if (count > 0) {
                    // Example: with 3 devices and scanIndex -1 the tries go to 0, 1, 2, then wrap
                    // to 0; hasNextDevice reports false once scanIndex reaches 2.
                    scanIndex = (scanIndex + 1) % count;
                    BleDevice device = devices.get(scanIndex);
                    if (device == null || TextUtils.isEmpty(device.getAddress())) {
                        return 1;
                    }

                    address = device.getAddress();
                }
            }

            if (!TextUtils.isEmpty(address)) {
                int status = connectDevice(address);

                if (status == 0) {
                    bleState = 4;
                    if (selectedDevice != null) {
                        selectedDevice.setState(bleState);
                    }

                    sendMessage(22, 8000L);
                }

                return status;
            }

            return -4;
        }
    }

    /**
     * Event origin 1 always counts as empty so that path rescans; any other origin looks at the
     * real list size.
     */
    private boolean isDeviceListEmpty(int eventFrom) {
        if (eventFrom != 1) {
            return devices.size() == 0;
        } else {
            return true;
        }
    }

    /**
     * Sends a charge toggle (sendCommandMode0(0) sends no data) and schedules 265 to verify after
     * 17 s. 4102 retries in 3 s, the first 4100 with Bluetooth on waits 10 s, and anything else
     * reconnects through 267.
     */
    private void checkDevice(int event) {
        if (serviceStatus != 4) {
            abortConnection();
            return;
        }

        int status = sendCommandMode0(0);
        Logger.logError("detect ble device check result = %d, event = %d", status, event);
        if (status == 0) {
            sendMessage(265, 17000L);
            lastCheckTime = System.currentTimeMillis();

            if (event == 258) {
                checkStatus = 16;
            } else if (event == 259) {
                checkStatus = 17;
            }
        } else if (status == 4102) {
            sendMessage(event, 3000L);
        } else if (status == 4100 && bluetoothEnabled && !m_disconnectNotified) {
            Logger.logError("ble device disconnected.");

            sendMessage(event, 10000L);
            m_disconnectNotified = true;
        } else {
            sendMessage(267, 3000L);
            m_disconnectNotified = false;
        }
    }

    /**
     * Maps -1 to byte 0 and 1 to byte -1 for a set-mode command; any other value sends no data,
     * which toggles the state.
     */
    private int sendCommandMode0(int paramMode) {
        byte[] bytes = null;
        try {

            if (paramMode == -1) {
                bytes = new byte[]{0};
            } else if (paramMode == 1) {
                bytes = new byte[]{-1};
            }

            return sendChargeParam(0, bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * Same byte mapping as sendCommandMode0 for fast mode; without data sendChargeParam advances
     * the state unconditionally.
     */
    private int sendCommandMode1(int mode) {
        byte[] bytes = null;
        try {
            if (mode == -1) {
                bytes = new byte[]{0};
            } else if (mode == 1) {
                bytes = new byte[]{-1};
            }

            return sendChargeParam(1, bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }

    /**
     * In serviceStatus 7 or 11, battery broadcasts follow BatteryGuard.shouldMonitor for the
     * current voltage; in other idle states a new check is started every 20 minutes of continuous
     * external power.
     */
    private void checkBatteryMonitor() {
        if (serviceStatus == 7 || serviceStatus == 11) {
            if (BatteryGuard.getInstance(this).shouldMonitor(batteryStatus.voltage)) {
                registerBatteryReceiver();
                m_batteryMonitoring = true;
            } else if (m_batteryMonitoring) {
                m_batteryMonitoring = false;
            }
            return;
        }

        if (serviceStatus > 5 || serviceStatus == 0) {
            if (!isPowerConnected()) {
                // Unplugging resets the timer, so the interval restarts at the next plug-in.
                monitorStartTime = 0L;
                return;
            }

            if (monitorStartTime == 0L) {
                monitorStartTime = System.currentTimeMillis();
            }

            // re-check the device every 20 minutes while powered.
            if (System.currentTimeMillis() - monitorStartTime >= 1200000L) {
                monitorStartTime = System.currentTimeMillis();
                sendEvent(278);
            }
        }
    }

    /**
     * Stops the verifier and releases Bluetooth, ignoring errors from the release so that
     * finishTask(false) is reached.
     */
    private void abortConnection() {
        try {
            removeMessage(265);
            releaseBluetooth();
        } catch (Exception ignored) {
        }
        finishTask(false);
    }

    /**
     * Adds saved devices after any scanned ones; an address already in the list only gets its
     * record attached, so no duplicate entry appears.
     */
    private void loadHistoryDevices() {
        List<com.miterix.batteryguard.data.BleDevice> records = deviceDatabase.deviceDao().getAll();
        if (records != null && records.size() > 0) {
            for (com.miterix.batteryguard.data.BleDevice record : records) {
                if (deviceAddresses.contains(record.getDeviceAddr())) {
                    int index = deviceAddresses.indexOf(record.getDeviceAddr());
                    devices.get(index).setRecord(record);
                    continue;
                }

                BleDevice device = new BleDevice(record);
                deviceAddresses.add(record.getDeviceAddr());
                devices.add(device);
            }
        }
    }

    /**
     * True for a non-empty list before the first try, or while scanIndex is below the last index.
     */
    private boolean hasNextDevice() {
        synchronized (LOCK) {
            int count = devices.size();
            boolean hasNext = false;
            if (count > 0) {
                if (scanIndex == -1) {
                    return true;
                }
                if (scanIndex < count - 1) {
                    hasNext = true;
                }
                return hasNext;
            }
            return false;
        }
    }

    /**
     * Returns 0 while a sent state is unacknowledged or the level is -86, 1 when the phone is
     * plugged and the level is 90 or 80, and otherwise decides between 1 and 2 from the battery
     * status and level.
     */
    private int checkDeviceState() {
        refreshBatteryStatus();
        int level = currentState.getLevel();
        Logger.logError("check ble device state = %d, isSend = %s", level, currentState.isSent());
        if (!currentState.isSent()) {
            if (level == -86) {
                return 0;
            }
            if (batteryStatus.isPlugged() && (level == 90 || level == 80)) {
                return 1;
            }
            // Only level -91 with a phone battery status of discharging, not charging or 0 gives 1
            // here; every other combination gives 2.
            if (batteryStatus.status != BatteryManager.BATTERY_STATUS_DISCHARGING && batteryStatus.status != 0
                    && batteryStatus.status != BatteryManager.BATTERY_STATUS_NOT_CHARGING
                    || level != -91) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Requests the adapter on and returns true regardless; the outcome is handled in accept.
     * Without subscribeOn the enable call runs on the calling thread and only accept moves to an
     * io thread.
     */
    private boolean enableBluetooth() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                Logger.logError("emitter begin");
                // 1 means the enable request was accepted and 0 that it was refused.
                emitter.onNext(!bluetoothAdapter.enable() ? Integer.valueOf(0) : Integer.valueOf(1));
            }
        }).observeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
            // A refusal aborts with resultCode 16; acceptance remembers to turn the adapter off
            // later and waits up to 20 s for the ON broadcast, which posts 25 and cancels this
            // watchdog.
            @Override
            public void accept(Integer result) {
                Logger.logError("accept result = %d", result);
                if (result.intValue() == 0) {
                    resultCode = 16;
                    abortConnection();
                    return;
                }
                shutdownOnExit = true;
                bleState = 1;
                sendMessage(22, 20000L);
            }
        });
        return true;
    }

    /**
     * The flag prevents double registration of the same receiver.
     */
    private void registerBatteryReceiver() {
        if (!m_receiverRegistered) {
            registerReceiver(batteryReceiver, batteryFilter);
            m_receiverRegistered = true;
        }
    }

    /**
     * Keeps the receiver while checkBatteryMonitor still wants voltage updates.
     */
    private void unregisterBatteryReceiver() {
        if (m_receiverRegistered && !m_batteryMonitoring) {
            unregisterReceiver(batteryReceiver);
            m_receiverRegistered = false;
            Logger.logError("unregister battery changed receiver.");
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic given charact.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Enabling requires PROPERTY_NOTIFY and records the characteristic; a disable, or an
        // enable on a characteristic without that property, goes through the second branch and
        // clears notifyCharacteristic. Null or a failed configuration returns false.
        if (enabled && characteristic != null
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                != 0) {
            if (configureNotification(characteristic, enabled)) {
                notifyCharacteristic = characteristic;
            } else {
                return false;
            }
        } else if (characteristic != null) {
            if (configureNotification(characteristic, enabled)) {
                notifyCharacteristic = null;
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sets local notification routing, then writes the notification descriptor when the
     * characteristic has one; the result arrives in onDescriptorWrite. Without the descriptor only
     * the local call decides the result.
     */
    boolean configureNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            Logger.logError("BluetoothAdapter not initialized");
            return false;
        }

        boolean success = gatt.setCharacteristicNotification(characteristic, enabled);
        if (success) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString(BleUuids.NOTIFY_DESCRIPTOR));
            if (descriptor != null) {
                m_fastSwitchProcessing = false;
                descriptor.setValue(
                        enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                success = gatt.writeDescriptor(descriptor);
            }
        }

        return success;
    }

    /**
     * Initiates a charact read operation on the remote device.
     *
     * @param characteristic Characteristic to read from the remote device.
     */
    int readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return 1;
        }

        // Maps the platform's boolean start result to 0 for started and 1 for not started.
        return gatt.readCharacteristic(characteristic) ? 0 : 1;
    }

    /**
     * 写charact操作
     *
     * @param characteristic 设备中操作的Gatt的charact
     * @return 0 成功 <br>
     * 1 失败,需要重新连接蓝牙设备
     */
    int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return 1;
        }
        return gatt.writeCharacteristic(characteristic) ? 0 : 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up the status objects, receivers and the adapter before posting 256, because the
     * start-up event and the events after it use all of them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        batteryStatus = new BatteryStatus();
        statusReceiver = new ServiceStatusReceiver(this);

        previousBatteryStatus = new BatteryStatus();
        previousStatusReceiver = new ServiceStatusReceiver(this);
        initStatus();

        BatteryGuard.getInstance(this).setBatteryStatus(batteryStatus);
        previousStatusReceiver.register(1);

        // Adapter state broadcasts are received for the whole service lifetime and unregistered in
        // onDestroy.
        registerReceiver(stateReceiver, stateChangedFilter);

        initBluetooth();

        Logger.logError("Ble advanced device service create.");

        appContext = this;

        deviceDatabase = BleDeviceDatabase.getInstance(this);
        // Sent last: the worker may run 256 and the device loading at once.
        sendEvent(256);
    }

    /**
     * Unregisters receivers first so no new events arrive, then releases the GATT, scan and
     * adapter.
     */
    @Override
    public void onDestroy() {
        cleanup();
        unregisterReceiver(stateReceiver);
        if (m_receiverRegistered) {
            unregisterReceiver(batteryReceiver);
        }
        m_receiverRegistered = false;
        m_batteryMonitoring = false;

        releaseBluetooth();

        Logger.logError("Bluetooth advanced service destroy.");

        super.onDestroy();
    }
}
