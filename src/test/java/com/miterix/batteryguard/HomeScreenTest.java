/*
 * Checks the home screen through its views: each test starts MainActivity, reaches tiles as the
 * RecyclerView's children by position and reads their data-binding objects. Battery changes are
 * injected by broadcasting a sticky battery intent and dispatching a BatteryStatus built from it.
 * Tiles that open a dialog are driven by synthetic touch drags on its RulerView and clicks on
 * button text, then stored values are read back through the BatteryGuard singleton. Screen changes
 * are checked through the fragment held in base_main. Every test relies on the tile order fixed by
 * the first test's title list.
 */
package com.miterix.batteryguard;

import static com.miterix.batteryguard.UiTestSupport.clickText;
import static com.miterix.batteryguard.UiTestSupport.findText;
import static com.miterix.batteryguard.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.miterix.batteryguard.binding2.BatteryInfoBindingBase;
import com.miterix.batteryguard.binding2.DetailBaseBinding;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.web.DeviceManagerFragment;
import com.miterix.batteryguard.web.HomeFragment;
import com.miterix.batteryguard.web.SettingsFragment;
import com.miterix.batteryguard.widget.RulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The home screen and its tiles, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BatteryGuard guard;

    @Before
    public void setUp() {
        controller = UiTestSupport.startMain();
        activity = controller.get();
        app = RuntimeEnvironment.getApplication();
        // The singleton the screen reads and writes, so values chosen in the UI can be read back
        // here.
        guard = BatteryGuard.getInstance(app);
    }

    /** Stands in for the service's battery report (action 1) from the phone's sticky battery broadcast. */
    private void batteryReport(int level, int temperature) {
        // Level over a scale of 100 gives the percent directly; temperature is in tenths of a
        // degree, so 312 shows as 31.2°C.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Made sticky so code reading the current battery state from the last battery broadcast
        // also sees these values.
        app.sendStickyBroadcast(battery);
        BatteryStatus status = new BatteryStatus();
        status.update(battery, null);
        // Dispatches the status under code 1, then idles so the posted view updates run before the
        // assertions.
        guard.dispatch(1, status);
        idle(100);
    }

    private DetailBaseBinding tile(int index) {
        RecyclerView tiles = activity.findViewById(R.id.recyclerView);
        // The index is the child position, which matches the tile only while all six rows are laid
        // out and none is recycled.
        return DataBindingUtil.getBinding(tiles.getChildAt(index));
    }

    /** The tile's name; its value line is the binding's description, the one that takes the warning colour. */
    private String name(int index) {
        return tile(index).functionName.getText().toString();
    }

    private String value(int index) {
        return tile(index).description.getText().toString();
    }

    private Dialog openTile(int index) {
        tile(index).getRoot().performClick();
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the dialog's ruler by the given number of steps to the left (higher values). */
    private void drag(Dialog dialog, int steps) {
        View ruler = find(dialog.getWindow().getDecorView(), RulerView.class);
        // One ruler step is taken as 10 dp in pixels; n steps move the finger n steps to the left,
        // so a negative n moves right and lowers the value, as -2 turns 100% into 98%.
        float step = 10 * app.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // All three events share one timestamp and a y of 10, differing only in x.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200 - steps * step, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200 - steps * step, 10, 0));
    }

    /**
     * Depth-first, parent before children: returns the view itself if it matches, otherwise the
     * first match among its children in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(View view) {
        // Climbs to the RecyclerView's direct child that contains the view; the view must sit
        // inside a RecyclerView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Drains the shadow application's queue, so each started intent is returned once and a
        // later call sees only intents started since.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void dashboardShowsTheBatteryAndSixTilesAndLiveUpdatesReachTheService() {
        // The start action is sent as the activity starts.
        assertTrue(startedServiceActions().contains("com.miterix.action.ACTION_USER_CUSTOM_START"));
        batteryReport(57, 312);
        BatteryInfoBindingBase home = DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(R.id.base_main)).getChildAt(0));
        assertEquals("57%", home.percentText.getText());
        assertEquals(57, home.batteryIcon.getDrawable().getLevel());
        assertTrue(home.timeText.getText().toString().startsWith("On battery for"));
        String[] titles = {"Fast-charge switch", "Charge limit", "Auto mode", "Temperature protection", "Device manager", "Settings"};
        for (int i = 0; i < 6; i++) {
            assertEquals(titles[i], name(i));
        }
        // Before any change the charge-limit tile reads 100%, and 312 tenths read 31.2°C.
        assertEquals("100%", value(1));
        assertEquals("31.2°C", value(3));
        controller.pause().stop();
        // The earlier drain means this sees only intents started by pausing and stopping, which
        // include the stop action.
        assertTrue(startedServiceActions().contains("com.miterix.action.ACTION_USER_CUSTOM_STOP"));
    }

    @Test
    public void chargeLimitRulerPreviewsAndConfirmStores() {
        Dialog dialog = openTile(1);
        // Two steps toward lower values preview 98% in the dialog before anything is stored.
        drag(dialog, -2);
        assertNotNull(findText(dialog.getWindow().getDecorView(), "98%"));
        clickText(dialog, app.getString(R.string.app_button_confirm));
        assertEquals(98, guard.getSemiFullProtectionValue());
        assertFalse(dialog.isShowing());
        assertEquals("98%", value(1));

        dialog = openTile(1);
        // One step up, then cancel: the preview is discarded and the stored limit stays 98.
        drag(dialog, 1);
        clickText(dialog, app.getString(R.string.app_button_cancel));
        assertFalse(dialog.isShowing());
        assertEquals(98, guard.getSemiFullProtectionValue());
    }

    @Test
    public void chargingModeSheetStoresTheModeAndTheNightTime() {
        Dialog sheet = openTile(2);
        // Each option is found by its label, then its row, then the RadioButton inside that row;
        // Auto mode is the default.
        assertTrue(find(row(findText(sheet.getWindow().getDecorView(), "Auto mode")), RadioButton.class).isChecked());
        assertFalse(find(row(findText(sheet.getWindow().getDecorView(), "Day mode")), RadioButton.class).isChecked());
        row(findText(sheet.getWindow().getDecorView(), "Day mode")).performClick();
        idle(100);
        assertEquals(1, guard.getChargeMode());
        assertFalse(sheet.isShowing());
        // The chosen mode's label replaces the tile's name.
        assertEquals("Day mode", name(2));

        sheet = openTile(2);
        // Tapping the 08:00 text opens a 24-hour picker; the chosen time is read back zero-padded
        // as 22:05.
        findText(sheet.getWindow().getDecorView(), "08:00").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        picker.updateTime(22, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("22:05", guard.getScheduleText());
    }

    @Test
    public void temperatureThresholdIsStoredAndAHotterBatteryWarns() {
        batteryReport(50, 400);
        // Colour at 40.0°C, kept as the normal colour to compare against later.
        int normal = tile(3).description.getCurrentTextColor();
        Dialog dialog = openTile(3);
        drag(dialog, -15);
        assertNotNull(findText(dialog.getWindow().getDecorView(), "45°C"));
        clickText(dialog, app.getString(R.string.app_button_confirm));
        assertEquals(45f, guard.getHighTemperatureThreshold(), 0f);
        // 40.0°C stays under the 45°C threshold and keeps the normal colour, while 455 tenths,
        // 45.5°C, exceeds it and turns the value the high-temperature colour.
        assertEquals(normal, tile(3).description.getCurrentTextColor());
        batteryReport(50, 455);
        assertEquals(ContextCompat.getColor(app, R.color.app_func_temp_high), tile(3).description.getCurrentTextColor());
    }

    @Test
    public void deviceManagerAndSettingsTilesOpenTheirScreensAndBackComesHome() {
        // Tiles 4 and 5 replace the fragment in base_main, and back pops to HomeFragment each
        // time.
        tile(4).getRoot().performClick();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.base_main) instanceof DeviceManagerFragment);
        activity.onBackPressed();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.base_main) instanceof HomeFragment);
        tile(5).getRoot().performClick();
        idle(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.base_main) instanceof SettingsFragment);
        activity.onBackPressed();
        idle(100);
        // The first back from settings returns home without finishing; a second back on the home
        // screen finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
