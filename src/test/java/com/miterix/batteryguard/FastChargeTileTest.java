package com.miterix.batteryguard;

import static com.miterix.batteryguard.UiTestSupport.clickText;
import static com.miterix.batteryguard.UiTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.util.List;

/** The home screen's fast-charge tile against the bound BLE service and the switch stand-in (as BleServiceTest runs them). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.miterix.batteryguard"})
public class FastChargeTileTest {
    private static final String FAST_NORMAL = "com.miterix.action.BLE.ACTION_SWITCH_FAST_NORMAL_CHARGE";
    private static final String MANUAL = "com.miterix.action.ACTION_USER_MANUAL_OPERATION";

    private Application app;
    private BluetoothAdapter adapter;
    private BatterySwitchPeer peer;
    private MainActivity activity;
    private ServiceController<BB_LocalMsgService> local;
    private ServiceController<BB_AdvancedBatteryService> ble;
    private BatteryServiceClient client;
    /** The actions the screens started at the BLE service. */
    private final List<String> sent = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() {
        TestSupport.setStatic(BleDeviceDatabase.class, "instance", null);
        TestSupport.setStatic(LogDatabase.class, "instance", null);
        TestSupport.setStatic(AutoSwitchController.class, "instance", null);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        adapter = BluetoothAdapter.getDefaultAdapter();
        peer = new BatterySwitchPeer(app, "Batt-A", "00:11:22:33:44:0A");
        peer.sendBattery();
        shadowOf(adapter).setEnabled(true);
        activity = UiTestSupport.startMain().get();
        local = Robolectric.buildService(BB_LocalMsgService.class).create().startCommand(0, 1);
        ble = Robolectric.buildService(BB_AdvancedBatteryService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BB_AdvancedBatteryService.class), ble.get().onBind(null));
        // as WelcomeActivity does
        client = BatteryServiceClient.getInstance();
        client.init(app);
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
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (BB_AdvancedBatteryService.class.getName().equals(started.getComponent().getClassName())) {
                    sent.add(started.getAction());
                    ble.get().onStartCommand(started, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the fast-charge tile; the dialog it opened, or null. */
    private Dialog tap() {
        run(500);
        sent.clear();
        Dialog before = ShadowDialog.getLatestDialog();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    private boolean shows(Dialog dialog, int text) {
        return findText(dialog.getWindow().getDecorView(), app.getString(text)) != null;
    }

    @Test
    public void tileShowsTheTipWhileBusyThenTogglesTheConnectedSwitch() {
        peer.plugCharger(true);
        run(1000);
        assertEquals(2, client.getStatus());
        Dialog tip = tap();
        assertTrue(shows(tip, R.string.app_tip_busy_message));
        run(1000);
        assertTrue(sent.isEmpty());

        run(60000);
        assertTrue(client.isCharging());
        assertEquals(0x5A, peer.state[0]);
        assertNull(tap());
        run(11000);
        assertEquals(java.util.Collections.singletonList(FAST_NORMAL), sent);
        assertEquals(0x50, peer.state[0]);
        assertEquals(80, client.getBatteryLevel());

        tap();
        run(11000);
        assertEquals(0x5A, peer.state[0]);
        assertEquals(90, client.getBatteryLevel());
    }
}
