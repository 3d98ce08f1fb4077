/*
 * Drives the home screen's first tile end to end against the real BB_AdvancedBatteryService, with
 * a BatterySwitchPeer named Batt-A answering over the shadow Bluetooth adapter. Time moves only
 * through run(), which advances the main looper and forwards each startService aimed at the BLE
 * service into its onStartCommand, recording the action in sent. tap() settles pending work,
 * clears sent and clicks the tile, so each check on sent covers only what that tap caused. setUp
 * must reset the singletons and the RxJava scheduler before the activity, services and client are
 * built.
 */
package com.miterix.batteryguard;

import static com.miterix.batteryguard.UiTestSupport.clickText;
import static com.miterix.batteryguard.UiTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import com.miterix.batteryguard.blemanager.BB_AdvancedBatteryService;
import com.miterix.batteryguard.data.BleDevice;
import com.miterix.batteryguard.data.BleDeviceDatabase;
import com.miterix.batteryguard.data.LogDatabase;
import com.miterix.batteryguard.web.DeviceManagerFragment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The home screen's fast-charge tile, with the client bound to the BLE service and the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.miterix.batteryguard"})
public class FastChargeTileTest {
    private Application app;
    private BluetoothAdapter adapter;
    private BatterySwitchPeer peer;
    private MainActivity activity;
    // Both services are built by hand, and tearDown destroys them so their work does not carry
    // into the next test.
    private ServiceController<BB_LocalMsgService> local;
    private ServiceController<BB_AdvancedBatteryService> ble;
    private BatteryServiceClient client;
    /** What was started at the BLE service since the last tap. */
    private final List<String> sent = new ArrayList<>();
    // Start id handed to onStartCommand; it is pre-incremented, so the first forwarded intent gets
    // 1 and each later one a fresh id.
    private int startId;

    @Before
    public void setUp() {
        // Clears cached singletons so a database or controller built in an earlier test is not
        // reused here.
        TestSupport.setStatic(BleDeviceDatabase.class, "instance", null);
        TestSupport.setStatic(LogDatabase.class, "instance", null);
        TestSupport.setStatic(AutoSwitchController.class, "instance", null);
        // Runs io() work synchronously on the calling thread, so RxJava database work finishes
        // inside run() instead of on a pool the test cannot idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        adapter = BluetoothAdapter.getDefaultAdapter();
        peer = new BatterySwitchPeer(app, "Batt-A", "00:11:22:33:44:0A");
        // The peer starts sending its battery data before the adapter is enabled and before the
        // screen starts.
        peer.sendBattery();
        shadowOf(adapter).setEnabled(true);
        activity = UiTestSupport.startMain().get();
        local = Robolectric.buildService(BB_LocalMsgService.class).create().startCommand(0, 1);
        ble = Robolectric.buildService(BB_AdvancedBatteryService.class).create();
        // Makes bindService for this component return the BLE service's own binder, so the client
        // talks to the instance under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BB_AdvancedBatteryService.class), ble.get().onBind(null));
        // as WelcomeActivity does
        client = BatteryServiceClient.getInstance();
        client.init(app);
        // One second lets the bind complete and the service's first messages reach the client.
        run(1000);
    }

    @After
    public void tearDown() {
        ble.destroy();
        local.destroy();
        RxJavaPlugins.reset();
    }

    /** Lets time pass; the app's threads catch up and each startService reaches the BLE service. */
    private void run(long millis) {
        // Steps in 500 ms slices, so any duration rounds up to the next multiple of 500: run(1)
        // takes one step, run(1500) three.
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Loopers of other threads are drained only while their thread is alive; loopers whose
            // thread has ended are skipped.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            Intent started;
            // The shadow application only records started services; this loop delivers each
            // recorded BLE-service intent itself, and reads and drops intents for any other
            // service.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (BB_AdvancedBatteryService.class.getName().equals(started.getComponent().getClassName())) {
                    sent.add(started.getAction());
                    ble.get().onStartCommand(started, 0, ++startId);
                }
            }
            // Idles the main looper again so replies the service posted while handling those
            // intents reach the client within the same step.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the fast-charge tile: the latest dialog. */
    private Dialog tap() {
        // Settles pending work before clearing sent, so sent later holds only what the click
        // causes.
        run(500);
        sent.clear();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        UiTestSupport.idle(100);
        // If the click opens no dialog, this is whichever dialog was shown before, so callers
        // check isShowing() instead of null.
        return ShadowDialog.getLatestDialog();
    }

    private boolean shows(Dialog dialog, int text) {
        // Matches the resource's text anywhere in the dialog's view tree.
        return findText(dialog.getWindow().getDecorView(), app.getString(text)) != null;
    }

    /** Taps the tile, sees the dialog with the text and taps its confirm button. */
    private void confirm(int text, int button) {
        Dialog dialog = tap();
        // Fails before clicking if the dialog lacks the expected message, so the wrong dialog is
        // never confirmed.
        assertTrue(shows(dialog, text));
        clickText(dialog, app.getString(button));
    }

    @Test
    public void tileShowsTheTipWhileBusyThenTogglesTheConnectedSwitch() {
        peer.plugCharger(true);
        // searching and connecting
        assertTrue(shows(tap(), R.string.app_tip_busy_message));
        // tap() drained everything before the click, so an empty queue means the busy tip started
        // no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // A minute is enough for scan and connect to finish, after which the peer's first state
        // byte reads 0x5A.
        run(60000);
        assertTrue(client.isMonitoring());
        assertEquals(0x5A, peer.state[0]);
        // Once connected, the tap opens no new dialog; the last dialog is the earlier busy tip, no
        // longer showing.
        assertFalse(tap().isShowing());
        run(11000);
        assertEquals(Collections.singletonList("com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE"), sent);
        assertEquals(0x50, peer.state[0]);
        assertEquals(80, client.getBatteryLevel());

        // A second tap toggles back, restoring the state byte seen before the first toggle.
        tap();
        run(11000);
        assertEquals(0x5A, peer.state[0]);
        assertEquals(90, client.getBatteryLevel());
    }

    @Test
    public void withoutAUsableSwitchTheDialogsLeadToAScanTheDeviceManagerAndBluetooth() throws Exception {
        // in the charger's path but out of range: no switch found, "add device" scans again
        peer.answering = false;
        peer.plugCharger(true);
        // Fifteen seconds of unanswered scanning leads the tile to offer the add-device dialog.
        run(15000);
        confirm(R.string.app_button_go_not_add, R.string.app_button_go_add);
        run(1500);
        // Exactly one manual-operation action reaches the service, and an LE scan callback is
        // registered again.
        assertEquals(Collections.singletonList("com.miterix.action.ACTION_USER_MANUAL_OPERATION"), sent);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Lets that scan run out before the next scenario starts.
        run(15000);

        // known but absent (Room refuses the main thread): the device manager
        BleDevice record = new BleDevice(peer.address, peer.name);
        record.setLastConnect(new java.util.Date(1000L));
        Thread writer = new Thread(() -> BleDeviceDatabase.getInstance(app).deviceDao().insert(record));
        writer.start();
        // join() makes the stored row visible before the charger is unplugged and replugged.
        writer.join();
        // Unplug and replug start a fresh search, which now knows the device but cannot reach it.
        peer.plugCharger(false);
        run(1000);
        peer.plugCharger(true);
        run(60000);
        confirm(R.string.app_manual_device_not_match_message, R.string.app_button_go_dmg);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.base_main) instanceof DeviceManagerFragment);
        // Back returns to the home screen so the next tap reaches the tile again.
        activity.onBackPressed();

        // Bluetooth turned off: the dialog turns it on again
        shadowOf(adapter).setEnabled(false);
        run(30000);
        confirm(R.string.app_button_go_back, R.string.app_button_go_ble_on);
        run(1000);
        // Counts rather than compares: the Bluetooth-on button must send exactly one
        // manual-operation action, while other actions in sent are allowed.
        assertEquals(1, Collections.frequency(sent, "com.miterix.action.ACTION_USER_MANUAL_OPERATION"));
        assertTrue(adapter.isEnabled());
    }
}
