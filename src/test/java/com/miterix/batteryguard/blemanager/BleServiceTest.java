/*
 * Robolectric tests that run the BLE service, the local message service and BatteryServiceClient
 * together and drive them with intents and peer actions. Each test calls start to create both
 * services and bind the client. It then uses send or the peer's methods to trigger work, and run
 * to advance the main looper. run also drains the services' own worker loopers and passes back any
 * service start aimed at the BLE service. Results come from three places: the client's getters,
 * the peer's recorded writes, and the reports list filled by a Callback registered for events 2, 6
 * and 7. Stored switches are read and written through Room on helper threads.
 */
package com.miterix.batteryguard.blemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miterix.batteryguard.AutoSwitchController;
import com.miterix.batteryguard.BB_LocalMsgService;
import com.miterix.batteryguard.BatteryServiceClient;
import com.miterix.batteryguard.TestSupport;
import com.miterix.batteryguard.data.BleDeviceDatabase;
import com.miterix.batteryguard.data.LogDatabase;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.Callback;
import com.miterix.batteryguard.pub.PrefsStore;
import com.miterix.batteryguard.web.DeviceManagerFragment;
import com.miterix.log.MessageService;
import com.miterix.log.WorkerHandler;
import com.miterix.peers.BatterySwitchPeer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The BLE service's jobs, run by its own messages against the battery-switch stand-in, with the
 * app's clock on Robolectric's (instrumentedPackages) and Rx's io work done in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.miterix.batteryguard"})
public class BleServiceTest {
    static final String ADDRESS_A = "00:11:22:33:44:0A";
    static final String ADDRESS_B = "00:11:22:33:44:0B";

    Application app;
    BluetoothAdapter adapter;
    BatterySwitchPeer peer;
    ServiceController<BB_LocalMsgService> local;
    ServiceController<BB_AdvancedBatteryService> ble;
    BatteryServiceClient client;
    /** The service's reports as the app's listeners get them: {action, args[0], args[2]}. */
    final List<int[]> reports = Collections.synchronizedList(new ArrayList<int[]>());
    // Start ids grow with each delivered command, including the ones that run hands back to the
    // service.
    private int startId = 1;

    // Keeps only the event, params[0] and params[2]; params[1] is dropped. Both kept params must
    // be Integers, or the cast throws ClassCastException.
    final Callback recorder = new Callback() {
        public void onTick(long timestamp, boolean shouldLog) {
        }

        public void setStore(PrefsStore store) {
        }

        public int onEvent(int event, Object... params) {
            reports.add(new int[]{event, (Integer) params[0], (Integer) params[2]});
            return 0;
        }

        public int onStatus(BatteryStatus status) {
            return 0;
        }
    };

    @Before
    public void setUp() {
        TestSupport.resetBatteryGuard();
        // The static singletons are cleared so each test gets fresh databases, a fresh client and
        // a fresh controller.
        TestSupport.setStatic(BleDeviceDatabase.class, "instance", null);
        TestSupport.setStatic(LogDatabase.class, "instance", null);
        TestSupport.setStatic(BatteryServiceClient.class, "instance", null);
        TestSupport.setStatic(AutoSwitchController.class, "instance", null);
        // tearDown undoes this with RxJavaPlugins.reset, so later test classes get the normal io
        // scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        // the app's wall clock starts today, not at 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Peer A starts at level 60 and sends one battery update before any service runs.
        peer = new BatterySwitchPeer(app, "Batt-A", ADDRESS_A);
        peer.level = 60;
        peer.sendBattery();
        BatteryGuard guard = BatteryGuard.getInstance(app);
        // The recorder listens only for events 2, 6 and 7, so reported can match only those
        // actions.
        guard.registerListener(2, recorder);
        guard.registerListener(6, recorder);
        guard.registerListener(7, recorder);
    }

    @After
    public void tearDown() {
        // Only the services a test actually started are destroyed, and this happens before the Rx
        // plugins are reset.
        if (ble != null) ble.destroy();
        if (local != null) local.destroy();
        RxJavaPlugins.reset();
    }

    /** Starts the app's services as the program does, and binds the client to the BLE one. */
    void start(boolean bluetoothOn) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The local service takes start id 1. startId starts at 1, so the BLE service's first
        // command gets 2.
        local = Robolectric.buildService(BB_LocalMsgService.class).create().startCommand(0, 1);
        ble = Robolectric.buildService(BB_AdvancedBatteryService.class).create();
        // bindService on the BLE service is answered with the binder from the service's own
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BB_AdvancedBatteryService.class), ble.get().onBind(null));
        client = BatteryServiceClient.getInstance();
        client.init(app);
        // One second lets the client connect and both services handle their start-up messages.
        run(1000);
    }

    /** What a screen or alarm does: an Intent started at the BLE service. */
    void send(String action) {
        send(new Intent(action));
    }

    void send(Intent intent) {
        // The intent goes straight to onStartCommand, after which one second passes.
        ble.get().onStartCommand(intent, 0, ++startId);
        run(1000);
    }

    /** Lets time pass on the shared clock; the services' threads catch up at each step. */
    void run(long millis) {
        run(millis, 500);
    }

    // Each step first moves the main looper by step ms, then makes two passes. Each pass drains
    // both worker loopers, hands BLE-service starts back to that service, and runs the main
    // looper's due tasks. The second pass picks up work that the first posted across threads. A
    // remainder is rounded up to a whole step, so run(1200) with 500 ms steps advances 1500 ms.
    void run(long millis, long step) {
        Looper main = Looper.getMainLooper();
        for (long t = 0; t < millis; t += step) {
            shadowOf(main).idleFor(Duration.ofMillis(step));
            for (int i = 0; i < 2; i++) {
                shadowOf(looper(MessageService.class, ble.get(), "worker")).idle();
                shadowOf(looper(BB_LocalMsgService.class, local.get(), "handler")).idle();
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    // Starts for any other service are dropped; only those for the BLE service are
                    // fed back to it.
                    if (started.getComponent() != null && started.getComponent().getClassName()
                            .equals(BB_AdvancedBatteryService.class.getName())) {
                        ble.get().onStartCommand(started, 0, ++startId);
                    }
                }
                shadowOf(main).idle();
            }
        }
    }

    // Reads the named private WorkerHandler field, declared on type, from owner and returns its
    // handler's looper. Any reflection failure fails the test.
    private static Looper looper(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Handler handler = ((WorkerHandler) field.get(owner)).getHandler();
            return handler.getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    boolean reported(int action, int code) {
        // Iterating a synchronized list needs its lock, because the services add reports from
        // their own threads. Only the action and first parameter are compared.
        synchronized (reports) {
            for (int[] report : reports) {
                if (report[0] == action && report[1] == code) return true;
            }
        }
        return false;
    }

    /** Room refuses the main thread. */
    List<com.miterix.batteryguard.data.BleDevice> storedDevices() {
        final List<com.miterix.batteryguard.data.BleDevice> devices = new ArrayList<>();
        // The read runs on a new thread, and join waits for it, so the list is complete when
        // returned.
        Thread reader = new Thread(() -> devices.addAll(BleDeviceDatabase.getInstance(app).deviceDao().getAll()));
        reader.start();
        try {
            reader.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return devices;
    }

    /** A switch stored by an earlier confirmation. */
    void storeDevice(String name, String address, long lastConnect) {
        final com.miterix.batteryguard.data.BleDevice record =
                new com.miterix.batteryguard.data.BleDevice(address, name);
        // lastConnect orders the stored records; the later time is the newer record.
        record.setLastConnect(new java.util.Date(lastConnect));
        Thread writer = new Thread(() -> BleDeviceDatabase.getInstance(app).deviceDao().insert(record));
        writer.start();
        try {
            writer.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Java bytes are signed, so the first written byte compares directly with values such as -91
    // or 90.
    static int state(byte[] value) {
        return value[0];
    }

    /** Plug-in to a confirmed switch: scan, connect, the two verifying toggles, monitoring. */
    void confirmSwitch() {
        // One minute on the shared clock covers the scan, the connection and both toggles.
        peer.plugCharger(true);
        run(60000);
        assertTrue(client.isMonitoring());
    }

    @Test
    public void plugInTurnsBluetoothOnFindsVerifiesAndMonitorsTheSwitch() {
        start(false);
        // Bluetooth starts off, so the client starts at status 0 with the adapter disabled.
        assertEquals(0, client.getStatus());
        assertFalse(client.isBluetoothEnabled());

        confirmSwitch();

        assertTrue(adapter.isEnabled());
        assertTrue(client.isBluetoothEnabled());
        assertTrue(reported(2, 17));
        assertTrue(reported(2, 18));
        // verified by cutting and restoring the current; fast mode is available, so on means fast
        assertEquals(2, peer.writes.size());
        assertEquals(-91, state(peer.writes.get(0)));
        assertEquals(90, state(peer.writes.get(1)));
        // After the toggles the client reads level 90, status 11 and charging. It lists one device
        // in state 5, and the same address is stored in the database.
        assertEquals(90, client.getBatteryLevel());
        assertEquals(11, client.getStatus());
        assertTrue(client.isSwitchCharging());
        assertEquals(1, client.getDevices().size());
        assertEquals(5, client.getDevices().get(0).getState());
        assertEquals(ADDRESS_A, storedDevices().get(0).getDeviceAddr());
    }

    @Test
    public void aKnownSwitchIsConnectedAndASilentOneTimesOutForTheNext() {
        // B is stored but never answers and does not announce itself, and its record is the newer
        // one (2000 against 1000).
        BatterySwitchPeer silent = new BatterySwitchPeer(app, "Batt-B", ADDRESS_B);
        silent.answering = false;
        silent.announcesAdapter = false;
        storeDevice("Batt-A", ADDRESS_A, 1000L);
        storeDevice("Batt-B", ADDRESS_B, 2000L);
        start(true);

        confirmSwitch();

        // the newest record is tried first; it never answers, so A is connected without a scan
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDRESS_B)).getBluetoothGatts().size());
        // B got exactly one GATT attempt and no writes, while A got its two toggles.
        assertTrue(silent.writes.isEmpty());
        assertEquals(2, peer.writes.size());
        assertEquals(2, client.getDevices().size());
        // A is second in the client's list and reached state 5, and no event 2 with code 20 was
        // reported.
        assertEquals(ADDRESS_A, client.getDevices().get(1).getAddress());
        assertEquals(5, client.getDevices().get(1).getState());
        assertFalse(reported(2, 20));

        // A drops and its retry fails too, so the list is scanned again; meanwhile the user
        // picks A in the device manager: the closed connection is given up for a new one
        peer.failedConnections = 1;
        peer.dropConnection();
        run(1000);
        send(new Intent("com.miterix.battguard.action.MANUAL_CONNECT_DEVICE")
                .putExtra("extra_device_address", ADDRESS_A));
        run(30000);
        assertTrue(client.isMonitoring());
        // A second GATT object for A shows that the closed connection was replaced, not reused.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(ADDRESS_A)).getBluetoothGatts().size());
    }

    @Test
    public void unplugWhileConnectingEndsTheCheckAndTurnsBluetoothOffAgain() {
        start(false);
        peer.plugCharger(true);
        run(2500);
        // 2.5 s after plug-in the client is at status 3 and busy.
        assertEquals(3, client.getStatus());
        assertTrue(client.isBusy());

        peer.plugCharger(false);
        run(1000);

        // Unplugging gives event 2 with code 22 and status 0, and turns the adapter off again,
        // with no scan callback left and nothing written.
        assertTrue(reported(2, 22));
        assertEquals(0, client.getStatus());
        assertFalse(client.isMonitoring());
        assertFalse(adapter.isEnabled());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(peer.writes.isEmpty());
    }

    @Test
    public void aDroppedConnectionIsRetriedOnce() {
        start(true);
        confirmSwitch();

        peer.dropConnection();
        run(5000);
        // the same connection came back and the switch is read again
        assertTrue(client.isMonitoring());
        assertEquals(90, client.getBatteryLevel());
        // A still has a single GATT object, so the retry reused the dropped connection.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDRESS_A)).getBluetoothGatts().size());

        // out of range: the one retry gets no answer, the task ends
        peer.answering = false;
        peer.dropConnection();
        // With the peer silent, 15 s lets the one retry go unanswered, so monitoring ends, status
        // is 0 and event 2 with code 20 is reported.
        run(15000);
        assertFalse(client.isMonitoring());
        assertEquals(0, client.getStatus());
        assertTrue(reported(2, 20));
    }

    @Test
    public void fastChargeTileTogglesFastAndNormal() {
        start(true);
        confirmSwitch();

        send("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE");
        // The tile writes 80 at once and reports event 6 with code 1. Status is 5 straight away
        // and 7 after 11 s, when the level reads 80.
        assertEquals(80, state(peer.writes.get(2)));
        assertTrue(reported(6, 1));
        assertEquals(5, client.getStatus());
        run(11000);
        assertEquals(7, client.getStatus());
        assertEquals(80, client.getBatteryLevel());

        send("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE");
        run(11000);
        // The second press writes 90 and brings status back to 11.
        assertEquals(90, state(peer.writes.get(3)));
        assertEquals(11, client.getStatus());
    }

    @Test
    public void refusedSwitchWritesRollBack() {
        start(true);
        confirmSwitch();

        // the write cannot even start: the state is restored at once and nothing is sent
        org.robolectric.shadows.ShadowBluetoothGatt gatt =
                shadowOf(shadowOf(adapter.getRemoteDevice(ADDRESS_A)).getBluetoothGatts().get(0));
        // With the write result set to 1, the write stops before sending: the count stays 2, and
        // level and status keep their values.
        gatt.setWriteCharacteristicResult(1);
        send("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE");
        assertEquals(2, peer.writes.size());
        assertEquals(90, client.getBatteryLevel());
        assertEquals(11, client.getStatus());

        // the switch refuses the write: the state goes back to fast
        gatt.setWriteCharacteristicResult(0);
        // With writeStatus 133 the write reaches the peer (80 is recorded), but the peer's first
        // state byte stays 0x5A and the level reads 90 again.
        peer.writeStatus = 133;
        send("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE");
        assertEquals(3, peer.writes.size());
        assertEquals(80, state(peer.writes.get(2)));
        assertEquals(0x5A, peer.state[0]);
        assertEquals(90, client.getBatteryLevel());
    }

    @Test
    public void manualScanListsSwitchesAndManualConnectConnectsTheChosenOne() {
        BatterySwitchPeer other = new BatterySwitchPeer(app, "Batt-B", ADDRESS_B);
        other.announcesAdapter = false;
        start(true);

        send("com.miterix.battguard.action.MANUAL_SCAN_DEVICE");
        // The manual scan reports event 2 with code 17 at the start and code 0 by 9 s. It lists
        // both switches, even though B does not announce itself, and it neither connects nor
        // writes.
        assertTrue(reported(2, 17));
        run(9000);
        assertTrue(reported(2, 0));
        assertEquals(2, client.getDevices().size());
        assertTrue(peer.writes.isEmpty());
        assertFalse(client.isMonitoring());

        send(new Intent("com.miterix.battguard.action.MANUAL_CONNECT_DEVICE")
                .putExtra("extra_device_address", ADDRESS_B));
        run(5000);
        assertTrue(reported(2, 18));
        assertTrue(client.isMonitoring());
        assertEquals(ADDRESS_B, client.getDevices().get(1).getAddress());
        assertEquals(5, client.getDevices().get(1).getState());
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS_A)).getBluetoothGatts().isEmpty());
    }

    /** The controller as MainActivity registers it, with the home screen showing live updates. */
    void startController() {
        AutoSwitchController.getInstance(app).register();
        send("com.miterix.action.ACTION_USER_CUSTOM_START");
    }

    /** Two battery broadcasts: the first one after a change only resets the controller. */
    void battery(int level, int temperature) {
        peer.level = level;
        peer.temperature = temperature;
        // Eleven seconds after the second broadcast gives any resulting switch write time to be
        // made.
        peer.sendBattery();
        run(500);
        peer.sendBattery();
        run(11000);
    }

    @Test
    public void controllerCutsWhenTooHotAndRestoresAtTheRechargePercentTwentyMinutesApart() {
        start(true);
        confirmSwitch();
        startController();

        // Level 60 with temperature 650 cuts: the third write is -91 and status becomes 9.
        battery(60, 650);
        assertEquals(3, peer.writes.size());
        assertEquals(-91, state(peer.writes.get(2)));
        assertEquals(9, client.getStatus());

        // cool and low, but the last operation was less than 20 minutes ago
        battery(18, 300);
        assertEquals(3, peer.writes.size());

        // Steps of 60 s cover 20 minutes in 20 steps instead of 2400 steps of 500 ms.
        run(20 * 60000, 60000);
        battery(18, 300);
        assertEquals(4, peer.writes.size());
        assertEquals(90, state(peer.writes.get(3)));
        assertEquals(11, client.getStatus());
    }

    @Test
    public void controllerCutsAtTheChargeLimitAndFifteenMinutesAfterFull() {
        start(true);
        confirmSwitch();
        BatteryGuard.getInstance(app).setChargeMode(1);
        startController();

        // full, no limit set: the cut is scheduled, not done
        long full = SystemClock.elapsedRealtime();
        battery(100, 300);
        assertEquals(2, peer.writes.size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(full + 15 * 60000, alarm.getTriggerAtMs(), 12000);
        // The alarm's saved intent is delivered by hand, as if the alarm had fired.
        send(shadowOf(alarm.operation).getSavedIntent());
        run(11000);
        assertEquals(-91, state(peer.writes.get(2)));
        assertEquals(9, client.getStatus());

        // with a 95% limit, 96% cuts at once
        send("com.miterix.action.ACTION_AUTO_CONTROL_OPERATION");
        run(11000);
        // The operation action restores status 11 before the 95% limit is set. Writes 3 and 4 are
        // the restore and the 96% cut.
        assertEquals(11, client.getStatus());
        BatteryGuard.getInstance(app).setSemiFullProtection("95%");
        battery(96, 300);
        assertEquals(-91, state(peer.writes.get(4)));
    }

    @Test
    public void controllerRestoresInTimeForTheNightSchedule() {
        start(true);
        confirmSwitch();
        startController();
        send("com.miterix.action.ACTION_AUTO_CONTROL_OPERATION");
        run(11000);
        // The operation action cuts first (status 9), so the schedule checks start from the cut
        // state.
        assertEquals(9, client.getStatus());

        // 50% takes 50 minutes to charge; with 15 minutes to spare a schedule 3 hours away waits
        BatteryGuard guard = BatteryGuard.getInstance(app);
        // 180 minutes away is more than 50 + 15 = 65, so nothing is written. After 6 more minutes
        // a schedule set 60 minutes out is about 54 minutes away, below 65, so a fourth write
        // restores status 11.
        guard.setTimeSchedule(clockIn(180));
        battery(50, 300);
        assertEquals(3, peer.writes.size());

        guard.setTimeSchedule(clockIn(60));
        run(6 * 60000, 60000);
        battery(50, 300);
        assertEquals(4, peer.writes.size());
        assertEquals(11, client.getStatus());
    }

    /** "HH:mm" so many minutes from now on the app's clock. */
    static String clockIn(int minutes) {
        // Time.setToNow reads the current time as the app sees it, which setUp aligned with real
        // time. Minutes past midnight wrap into the next day's hour and minute, and Locale.US
        // keeps the digits ASCII.
        Time time = new Time();
        time.setToNow();
        time.set(time.toMillis(false) + minutes * 60000L);
        return String.format(java.util.Locale.US, "%02d:%02d", time.hour, time.minute);
    }

    /** A screen host as MainActivity is: a BaseActivity with the fragment container. */
    public static class Host extends com.miterix.batteryguard.base.BaseActivity {
        @Override
        protected int getContainerId() {
            return com.miterix.batteryguard.R.id.base_main;
        }
    }

    // Unlike UiTestSupport.findText, matches a TextView whose text contains the given text and
    // that is shown, and returns it as a View.
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // After a second of run, the decor view is measured and laid out by hand at 1080 by 1920, so
    // RecyclerView rows exist for find.
    View screen(Activity activity) {
        run(1000);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    @Test
    public void deviceManagerScansListsAndConnectsTheChosenSwitch() {
        BatterySwitchPeer other = new BatterySwitchPeer(app, "Batt-B", ADDRESS_B);
        other.announcesAdapter = false;
        storeDevice("Batt-A", ADDRESS_A, 1000L);
        start(true);
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
        // The theme is set before setup so the screen inflates with AppTheme.
        controller.get().setTheme(com.miterix.batteryguard.R.style.AppTheme);
        Host host = controller.setup().get();
        host.startFragment(new DeviceManagerFragment());

        // nothing known yet: the empty view offers a scan
        View scan = find(screen(host), app.getString(com.miterix.batteryguard.R.string.app_action_no_device));
        scan.performClick();
        run(10000);
        View root = screen(host);
        assertTrue(find(root, "Batt-A") != null);
        // The expected text for A uses its stored lastConnect of 1000 ms, formatted in the default
        // time zone.
        String lastConnected = app.getString(com.miterix.batteryguard.R.string.app_device_status_last_connected,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1000L)));
        assertTrue(find(root, lastConnected) != null);
        // B was never connected, so its row shows the not-connected status.
        String never = app.getString(com.miterix.batteryguard.R.string.app_device_status_non_connected);
        assertTrue(find(root, never) != null);

        // tap B, confirm: the list shows it connected
        View row = find(root, "Batt-B");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        row.performClick();
        run(500);
        // Taps the confirm button in the dialog that the row click opened.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(com.miterix.batteryguard.R.string.app_button_confirm)).performClick();
        run(6000);
        root = screen(host);
        assertTrue(client.isMonitoring());
        assertTrue(find(root, app.getString(com.miterix.batteryguard.R.string.app_device_status_connected)) != null);
        // A, though stored, got no GATT connection.
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS_A)).getBluetoothGatts().isEmpty());

        // refresh while the service is busy with a switch: no new scan
        root.findViewById(com.miterix.batteryguard.R.id.topbar_right_refresh_button).performClick();
        run(1000);
        // No scan callback was registered after the refresh.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
