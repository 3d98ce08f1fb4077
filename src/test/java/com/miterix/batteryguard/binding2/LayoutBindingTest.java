/*
 * Robolectric tests for the data-binding layer. Layouts are inflated through DataBindingUtil under
 * AppTheme into a FrameLayout parent without attaching, with BindingComponent as the default
 * component. Made-up models are then given through typed setters or setVariable with numeric ids.
 * executePendingBindings follows each change, so views are checked at once rather than on a later
 * frame. The ruler tests feed RulerView hand-built touch events through drag and read back what
 * its listener reports.
 */
package com.miterix.batteryguard.binding2;

import android.app.Application;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.binding.BindingComponent;
import com.miterix.batteryguard.blemanager.BleDevice;
import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.device.DeviceWrapper;
import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.presenter.ChargeModeListener;
import com.miterix.batteryguard.presenter.DeviceListener;
import com.miterix.batteryguard.presenter.FunctionListener;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.viewmodel.BatteryInfoViewModel;
import com.miterix.batteryguard.viewmodel.DeviceViewModel;
import com.miterix.batteryguard.widget.RulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Inflates the binding layouts through DataBindingUtil (and so the app's mapper) with made-up models. */
@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {
    private Application app;
    private ContextThemeWrapper context;
    private FrameLayout parent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Layouts inflate with AppTheme's attributes through this wrapper.
        context = new ContextThemeWrapper(app, R.style.AppTheme);
        parent = new FrameLayout(context);
        // Set before every test, so every binding made through DataBindingUtil gets
        // BindingComponent.
        DataBindingUtil.setDefaultComponent(new BindingComponent());
    }

    @SuppressWarnings("unchecked")
    private <T extends ViewDataBinding> T inflate(int layout) {
        // attachToRoot is false, so the parent only supplies layout params. The cast is unchecked,
        // so a wrong expected type fails only where the result is assigned, with
        // ClassCastException.
        return (T) DataBindingUtil.inflate(LayoutInflater.from(context), layout, parent, false);
    }

    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void eachLayoutInflatesIntoTheBindingTheMapperNames() {
        // layouts[i] must yield exactly types[i], since assertSame on the class rules out
        // subclasses. The second check proves that getBinding finds the binding again from its
        // root.
        int[] layouts = {R.layout.item_function, R.layout.fragment_settings, R.layout.dialog_percent_view,
                R.layout.fragment_device_mgr, R.layout.fragment_about, R.layout.app_bottom_sheet_list,
                R.layout.item_charge_mode, R.layout.dialog_temperature_view, R.layout.fragment_home,
                R.layout.item_device, R.layout.battery_wave_info, R.layout.fragment_web, R.layout.dialog_content_view};
        Class<?>[] types = {DetailItemBinding.class, GroupListBinding.class, RulerFullBindingImpl.class,
                DeviceBinding.class, AboutBinding.class, RecyclerTitleBindingImpl.class, TimeInputBinding.class,
                RulerCompactBindingImpl.class, BatteryInfoBinding.class, ActionItemBinding.class,
                LottieWaveBindingImpl.class, WebBinding.class, ButtonBarBindingImpl.class};
        for (int i = 0; i < layouts.length; i++) {
            ViewDataBinding binding = inflate(layouts[i]);
            assertSame(types[i], binding.getClass());
            assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
        }
        // The about screen shows the user-read text right after inflation, with no model set.
        AboutBinding about = inflate(R.layout.fragment_about);
        assertEquals(app.getString(R.string.app_about_user_read), text(about.userRead));
        GroupListBinding settings = inflate(R.layout.fragment_settings);
        // The settings top bar sits directly inside the collapsing layout.
        assertTrue(settings.topBar.getParent() == settings.collapsingTopBarLayout);
        // a plain inflated root is bound by its tag; a layout without one gives no binding
        View web = LayoutInflater.from(context).inflate(R.layout.fragment_web, parent, false);
        assertSame(WebBinding.class, DataBindingUtil.bind(web).getClass());
        assertNull(DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.activity_welcome, parent, false));
        // A tag naming an unknown layout, unlike a missing tag, makes bind throw
        // IllegalArgumentException.
        View unknown = new FrameLayout(context);
        unknown.setTag("layout/unknown_0");
        try {
            DataBindingUtil.bind(unknown);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void homeShowsPercentIconLevelAndChargeTimeAndFollowsTheViewModel() {
        BatteryInfoBinding binding = inflate(R.layout.fragment_home);
        BatteryInfoViewModel viewModel = new BatteryInfoViewModel(app);
        binding.setViewModel(viewModel);
        binding.executePendingBindings();
        // With no status set, the percent shows 0% and the charge time is empty.
        assertEquals("0%", binding.percentText.getText());
        assertEquals("", text(binding.timeText));

        // Level 57, charge status 2 and a duration of 1 h 5 min should give "57%", icon level 57
        // and "Charging for 1h5min", with the log message hidden.
        BatteryStatus status = new BatteryStatus();
        status.level = 57;
        status.chargeState.status = 2;
        status.chargeState.duration.hours = 1;
        status.chargeState.duration.minutes = 5;
        // set() on the observable field marks the binding dirty; executePendingBindings applies
        // the change now.
        viewModel.batteryData.set(status);
        binding.executePendingBindings();
        assertEquals("57%", binding.percentText.getText());
        assertEquals(57, binding.batteryIcon.getDrawable().getLevel());
        assertEquals("Charging for 1h5min", text(binding.timeText));
        assertEquals(View.GONE, binding.logMessage.getVisibility());
    }

    @Test
    public void functionTileShowsIconNameAndValueAndReportsClicks() {
        // In these tests the item layouts take the item as variable 5 and the listener as 6; the
        // dialog layouts take the reading as 4.
        DetailItemBinding binding = inflate(R.layout.item_function);
        final List<UsageRecord> clicked = new ArrayList<>();
        // This record carries a ready description string; its colour resource and badge are set
        // separately.
        UsageRecord record = new UsageRecord(3, R.mipmap.ic_temp_high, R.string.app_menu_high_temp_protection, "61.0°C");
        record.setTextColorRes(R.color.app_func_temp_high);
        record.setBadgeVisible(true);
        binding.setVariable(5, record);
        binding.setVariable(6, new FunctionListener() {
            @Override
            public void onFunctionSelected(UsageRecord function) {
                clicked.add(function);
            }
        });
        binding.executePendingBindings();
        assertEquals("Temperature protection", text(binding.functionName));
        assertEquals("61.0°C", text(binding.description));
        // The text colour is compared as the resolved int of the colour resource.
        assertEquals(ContextCompat.getColor(app, R.color.app_func_temp_high), binding.description.getCurrentTextColor());
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(R.mipmap.ic_temp_high, shadowOf(binding.icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, binding.badge.getVisibility());
        // A click on the root passes this very record to the listener.
        binding.getRoot().performClick();
        assertEquals(1, clicked.size());
        assertSame(record, clicked.get(0));

        // rebound with a text resource, no colour and no badge: the warning colour and badge go away
        UsageRecord normal = new UsageRecord(5, R.mipmap.ic_settings, R.string.app_settings, R.string.app_menu_desc_new_version);
        // Rebinding the same binding falls back to app_text_secondary and hides the badge, so the
        // previous record's look does not stay.
        binding.setVariable(5, normal);
        binding.executePendingBindings();
        assertEquals("New version available", text(binding.description));
        assertEquals(ContextCompat.getColor(app, R.color.app_text_secondary), binding.description.getCurrentTextColor());
        assertEquals(View.GONE, binding.badge.getVisibility());
        // setDescRes(0) on the same record, then setVariable and executePendingBindings, gives an
        // empty description.
        normal.setDescRes(0);
        binding.setVariable(5, normal);
        binding.executePendingBindings();
        assertEquals("", text(binding.description));
    }

    @Test
    public void chargeModeRowShowsItsModeAndBothClickTargetsSelectIt() {
        TimeInputBinding binding = inflate(R.layout.item_charge_mode);
        // the first pass before the item is set shows empty texts
        binding.executePendingBindings();
        assertEquals("", text(binding.titleText));
        final List<BatteryEntry> selected = new ArrayList<>();
        // This night entry has a time and is selected, so the time row shows and the radio is
        // checked. The day entry later has no time, which hides the row and unchecks the radio.
        BatteryEntry night = new BatteryEntry(2, R.mipmap.bg_mode_night, R.string.app_menu_mode_night, R.string.app_mode_night_desc);
        night.setTime("22:30");
        night.setSelected(true);
        binding.setVariable(5, night);
        binding.setVariable(6, new ChargeModeListener() {
            @Override
            public void onModeSelected(BatteryEntry mode) {
                selected.add(mode);
            }
        });
        binding.executePendingBindings();
        assertEquals("Night mode", text(binding.titleText));
        assertEquals(app.getString(R.string.app_mode_night_desc), text(binding.descText));
        assertTrue(binding.radioButton.isChecked());
        assertEquals(View.VISIBLE, binding.container.getVisibility());
        assertEquals("22:30", text(binding.timeText));
        assertTrue(binding.rootLayout.getBackground() != null);
        // Both the row and the radio button report the selection, so two clicks give two calls,
        // the second with the same entry.
        binding.rootLayout.performClick();
        binding.radioButton.performClick();
        assertEquals(2, selected.size());
        assertSame(night, selected.get(1));

        BatteryEntry day = new BatteryEntry(1, R.mipmap.bg_mode_day, R.string.app_menu_mode_day, R.string.app_mode_day_desc);
        binding.setVariable(5, day);
        binding.executePendingBindings();
        assertEquals(View.GONE, binding.container.getVisibility());
        assertEquals("", text(binding.timeText));
        assertTrue(!binding.radioButton.isChecked());
    }

    @Test
    public void deviceRowShowsAddressNameAndStatusAndReportsClicks() {
        ActionItemBinding binding = inflate(R.layout.item_device);
        final List<DeviceWrapper> chosen = new ArrayList<>();
        // The title joins address and name as "address (name)", and the tag set on the wrapper
        // becomes the subtitle.
        DeviceWrapper device = new DeviceWrapper(new BleDevice("BattSwitch", "AA:BB:CC:00:11:22"));
        device.setTag("Connected");
        binding.setVariable(5, device);
        binding.setVariable(6, new DeviceListener() {
            @Override
            public void onDeviceSelected(DeviceWrapper d) {
                chosen.add(d);
            }
        });
        binding.executePendingBindings();
        assertEquals("AA:BB:CC:00:11:22 (BattSwitch)", text(binding.title));
        assertEquals("Connected", text(binding.subtitle));
        binding.getRoot().performClick();
        assertEquals(1, chosen.size());
        assertSame(device, chosen.get(0));
    }

    @Test
    public void deviceScreenShowsTheStatusLineOnlyWhenThereIsOne() {
        DeviceBinding binding = inflate(R.layout.fragment_device_mgr);
        DeviceViewModel viewModel = new DeviceViewModel(app);
        binding.setViewModel(viewModel);
        binding.executePendingBindings();
        // The status row stays hidden while statusText is empty and shows once it holds text.
        assertEquals(View.GONE, binding.container.getVisibility());
        viewModel.statusText.set("Scanning…");
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.container.getVisibility());
        assertEquals("Scanning…", text(binding.title));
    }

    @Test
    public void dialogsShowIconMessageButtonsAndRulerValue() {
        // Each dialog layout takes its reading as variable 4, and each test checks that its right
        // button carries the R.id.rightButton id.
        ButtonBarBinding content = inflate(R.layout.dialog_content_view);
        BatteryReading reading = new BatteryReading(0, 2, R.mipmap.icon_nodevice);
        reading.setBackgroundRes(R.mipmap.bg_dialog_green);
        reading.setMessage("No charging switch is connected.");
        reading.setLeftButtonText("Not now");
        reading.setRightButtonText("Add device");
        content.setVariable(4, reading);
        content.executePendingBindings();
        assertEquals("No charging switch is connected.", text(content.message));
        assertEquals("Not now", text(content.leftButton));
        assertEquals("Add device", text(content.rightButton));
        assertEquals(R.id.rightButton, content.rightButton.getId());
        assertEquals(R.mipmap.icon_nodevice, shadowOf(content.topbbarIconImage.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.bg_dialog_green, shadowOf(content.topbarBgImage.getBackground()).getCreatedFromResId());

        RulerFullBinding percent = inflate(R.layout.dialog_percent_view);
        percent.setVariable(4, new BatteryReading(97, 0, R.mipmap.icon_semi_protection));
        percent.executePendingBindings();
        // Readings print with one decimal and a unit, as in "97.0%" and "60.0°C". The ruler starts
        // at the reading, and a drag of 0 reports it as a plain integer with no preview first.
        assertEquals("97.0%", text(percent.bottomCenterText));
        assertEquals(R.mipmap.icon_semi_protection, shadowOf(percent.topbbarIconImage.getDrawable()).getCreatedFromResId());
        assertEquals(R.id.rightButton, percent.rightButton.getId());
        assertEquals("97", drag(percent.ruler, 0).get(0));

        RulerCompactBinding temperature = inflate(R.layout.dialog_temperature_view);
        temperature.setVariable(4, new BatteryReading(60, 1));
        temperature.executePendingBindings();
        assertEquals("60.0°C", text(temperature.bottomCenterText));
        assertEquals(R.id.rightButton, temperature.rightButton.getId());
        assertEquals("60", drag(temperature.ruler, 0).get(0));
    }

    /** Drags the ruler by dx pixels; returns the reports, each prefixed "preview " or not (the final value). */
    private static List<String> drag(RulerView ruler, float dx) {
        final List<String> reports = new ArrayList<>();
        ruler.setOnChooseResulterListener(new RulerView.OnRulerValueListener() {
            @Override
            public void onValueChanged(String value) {
                reports.add(value);
            }

            @Override
            public void onValuePreview(String value) {
                reports.add("preview " + value);
            }
        });
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, with the move and up at +10 and +20 ms. Both are
        // at x = 200 - dx, so a positive dx drags to the left.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200 - dx, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200 - dx, 10, 0));
        return reports;
    }

    @Test
    public void rulerKeepsToItsRangeAndStepsAndReportsPlainNumbers() {
        RulerFullBinding percent = inflate(R.layout.dialog_percent_view);
        RulerView ruler = percent.ruler;
        // One ruler step is 10 dp, converted here to pixels with the display density.
        float step = 10 * app.getResources().getDisplayMetrics().density;
        // From 96.4, two steps to the left give 98, both in the first report, a preview, and in
        // the last one, the settled value.
        ruler.setFirstScale(96.4f);
        // two steps to the left: preview of the new mark, then the settled value
        List<String> reports = drag(ruler, 2 * step);
        assertEquals("preview 98", reports.get(0));
        assertEquals("98", reports.get(reports.size() - 1));
        // far past the end stops at the maximum, which the percent dialog takes as "full"
        reports = drag(ruler, 50 * step);
        assertEquals("100", reports.get(reports.size() - 1));
        // Parsing the report back as a float must give exactly 100, so the text carries no
        // leftover decimals.
        assertEquals(100f, Float.valueOf(reports.get(reports.size() - 1)), 0f);
        // a value below the range starts at the minimum; less than half a step settles back
        ruler.setFirstScale(20f);
        // A negative dx moves 0.4 of a step to the right. It gives a single report, 95, with no
        // preview.
        reports = drag(ruler, -0.4f * step);
        assertEquals(1, reports.size());
        assertEquals("95", reports.get(0));
    }
}
