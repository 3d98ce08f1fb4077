/*
 * Keeps the battery screen's current status and its six-entry menu up to date. After start()
 * registers for action ids 1, 2, 6, 7 and 8, battery readings arrive through onStatus and service
 * events through onEvent. Each handler updates batteryData or the shared DeviceState, then calls
 * refreshItems with a bit mask that picks which menu entries to rebuild in place. The menu list is
 * built once, and each change posts that same list object to the LiveData. Dialog, bottom-sheet
 * and settings-restore callbacks write settings through BatteryGuard and then refresh the entries
 * they affect.
 */
package com.miterix.batteryguard.viewmodel;

import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableField;

import com.miterix.batteryguard.BatteryServiceClient;
import com.miterix.batteryguard.R;
import com.miterix.batteryguard.dialog.BatteryDialog;
import com.miterix.batteryguard.dialog.BottomSheetBuilder;
import com.miterix.batteryguard.device.BatteryEntry;
import com.miterix.batteryguard.device.BatteryReading;
import com.miterix.batteryguard.device.DeviceState;
import com.miterix.batteryguard.device.UsageRecord;
import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.update.UpdateChecker;
import com.miterix.batteryguard.util.UiUtils;
import com.miterix.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the six menu entries. Each entry's first constructor argument is its type id (0 to 5),
 * read back through getType() to route refreshes.
 */
public class BatteryInfoViewModel extends BaseViewModel implements BatteryDialog.OnActionListener,
        BottomSheetBuilder.SheetListener {

    /**
     * Set by pushBatteryInfo. buildTempItem reads the temperature from here, so the temperature
     * entry shows 0 until the first onStatus call.
     */
    public final ObservableField<BatteryStatus> batteryData = new ObservableField<>();

    private final MutableLiveData<List<UsageRecord>> menuItemsLive = new MutableLiveData<>();

    /**
     * Registered in start() and unregistered in onCleared(). A broadcast on this action refreshes
     * the mode and semi-protection entries.
     */
    private final IntentFilter restoreFilter = new IntentFilter("com.miterix.batteryguard.ACTION_SETTINGS_RESTORE");

    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSettingsRestored();
        }
    };

    /**
     * Two slots used in turn by onStatus. The constructor fills both before any update can index
     * them.
     */
    private List<BatteryStatus> batteryInfos;

    /**
     * Only ever 0 or 1. onStatus flips it after each use.
     */
    private int batteryIndex;

    /**
     * Null until the first build, then kept and reused by every later refresh and post.
     */
    private List<UsageRecord> menuItems;

    private Context context;

    /**
     * Holds the event result, health, percent, charging flag and device count. buildFastSwitchItem
     * and buildDeviceItem read these values.
     */
    private DeviceState batteryState;

    /**
     * Created lazily by the first buildSettingsItem call.
     */
    private UpdateChecker versionChecker;


    public BatteryInfoViewModel(Application application) {
        super(application);
        context = getApplication().getApplicationContext();
        batteryInfos = new ArrayList<>(2);
        batteryInfos.add(new BatteryStatus());
        batteryInfos.add(new BatteryStatus());
        batteryIndex = 0;
        batteryState = new DeviceState();
    }

    @Override
    public int onEvent(int action, Object... args) {
        // Both values default to 0 when the argument is missing or null. A value whose text is not
        // an integer makes Integer.valueOf throw NumberFormatException.
        int status = 0;

        if (args != null && args.length > 0 && args[0] != null) {
            status = Integer.valueOf(args[0].toString());
        }

        int health = 0;
        if (args != null && args.length > 2 && args[2] != null) {
            health = Integer.valueOf(args[2].toString());
        }
        // By default the fast-switch and device entries are refreshed, even for action ids not
        // listed below. Action 8 refreshes only the settings entry.
        int mask = 0x2;
        if (action == 2) {
            // For example, args ("18", x, "3") stores result 18 and health 3. Percent and charging
            // are then read from the service, so the switch icon follows the service's battery
            // level.
            batteryState.setResult(status);
            batteryState.setHealth(health);
            // store charging status
            if (status == 18) {

                batteryState.setPercent(BatteryServiceClient.getInstance().getBatteryLevel());
                batteryState.setCharging(BatteryServiceClient.getInstance().isSwitchCharging());
            }
        } else if (action == 7) {
            // a null device list, as in start(), counts as 0
            batteryState.setDeviceCount(BatteryServiceClient.getInstance().getDevices() == null ? 0
                    : BatteryServiceClient.getInstance().getDevices().size());
        } else if (action == 6) {
            // For action 6, args[0] equal to 1 means charging, and args[2] is stored as the
            // percent.
            batteryState.setCharging(status == 1);
            batteryState.setPercent(health);
        } else if (action == 8) {
            mask = 0x20;
        }
        refreshItems(mask);
        return 0;
    }

    @Override
    public int onStatus(BatteryStatus status) {

        // two status objects are used in turn so that every update is a new value
        BatteryStatus newStatus = batteryInfos.get(batteryIndex).update(status);
        // update() is called on the slot not used last time, and its result is what the observable
        // field receives.
        pushBatteryInfo(newStatus);

        // 0 becomes 1 and 1 becomes 0. The log line below therefore shows the index of the next
        // slot.
        batteryIndex = (batteryIndex + 1) % 2;

        Logger.logError("battery change to %d, temp = %d, " + " index = %d",
                newStatus.level, newStatus.temperature, batteryIndex);
        // A new reading can cross the high-temperature threshold, so only the temperature entry is
        // rebuilt.
        refreshItems(0x1);
        return 0;
    }

    /**
     * Mode 1 gives the day texts, mode 2 the night texts, and any other value the auto texts. A
     * null item creates a type 2 entry; otherwise the given entry is updated and returned.
     */
    private UsageRecord buildModeItem(UsageRecord item) {
        int textRes, iconRes, descRes;
        int mode = BatteryGuard.getInstance(context).getChargeMode();

        if (mode == 1) {
            textRes = R.string.app_menu_mode_day;
            iconRes = R.mipmap.ic_day;
            descRes = R.string.app_menu_desc_day_mode;
        } else if (mode == 2) {
            textRes = R.string.app_menu_mode_night;
            iconRes = R.mipmap.ic_night;
            descRes = R.string.app_menu_desc_night_mode;
        } else {
            textRes = R.string.app_menu_mode_auto;
            iconRes = R.mipmap.ic_auto;
            descRes = R.string.app_menu_desc_auto_mode;
        }

        if (item == null) {
            return new UsageRecord(2, iconRes, textRes, descRes);
        }

        item.setIconRes(iconRes);
        item.setNameRes(textRes);
        item.setDescRes(descRes);

        return item;
    }

    /**
     * Temperatures are in tenths of a degree. The color resource is reset to 0 whenever the
     * temperature is not high, so the highlight clears once the battery cools.
     */
    private UsageRecord buildTempItem(UsageRecord item) {

        int temp = 0;
        int iconRes;
        int bgColor = 0;
        if (null != batteryData.get()) {
            temp = batteryData.get().temperature;
        }

        if (BatteryGuard.getInstance(context).isHighTemperature(temp)) {

            iconRes = R.mipmap.ic_temp_high;
            bgColor = R.color.app_func_temp_high;

        } else {
            iconRes = R.mipmap.ic_temp_normal;
        }

        if (item == null) {
            item = new UsageRecord(3, iconRes, R.string.app_menu_high_temp_protection, formatTemperature(temp));
        } else {
            item.setIconRes(iconRes);
            item.setDescText(formatTemperature(temp));
        }

        // Refreshed on every call, so the entry's value follows any threshold saved through
        // onAction.
        item.setValue(BatteryGuard.getInstance(context).getHighTemperatureThreshold());
        item.setTextColorRes(bgColor);
        return item;
    }

    private UsageRecord buildFastSwitchItem(UsageRecord item) {
        int iconRes, txtRes;
        // Only with result 18 does the percent pick the icon: 80 is normal, 90 is fast and -91 is
        // off. Any other value shows as disconnection.
        if (batteryState.getResult() != 18) {
            iconRes = R.mipmap.ic_ble_disconnection;
            txtRes = R.string.app_menu_desc_switch_disconnection;
        } else {
            if (batteryState.getPercent() == 80) {
                iconRes = R.mipmap.ic_charging_normal;
                txtRes = R.string.app_menu_desc_switch_normal;
            } else if (batteryState.getPercent() == 90) {
                iconRes = R.mipmap.ic_charging_fast;
                txtRes = R.string.app_menu_desc_switch_fast;
            } else if (batteryState.getPercent() == -91) {
                iconRes = R.mipmap.ic_switch_off;
                txtRes = R.string.app_menu_desc_switch_off;
            } else {
                iconRes = R.mipmap.ic_ble_disconnection;
                txtRes = R.string.app_menu_desc_switch_disconnection;
            }

        }

        // Type 0 is the first entry added by buildMenuItems.
        if (item == null) {
            item = new UsageRecord(0, iconRes, R.string.app_menu_fast_switch, txtRes);
        } else {
            item.setIconRes(iconRes);
            item.setDescRes(txtRes);
        }

        return item;
    }

    /**
     * The description shows the device count when it is above 0 and the no-device text otherwise.
     * For example, a count of 2 is passed as "2" into the format string.
     */
    private UsageRecord buildDeviceItem(UsageRecord item) {
        String txt;
        if (batteryState.getDeviceCount() > 0) {
            txt = context.getString(R.string.app_menu_desc_device_format, batteryState.getDeviceCount() + "");
        } else {
            txt = context.getString(R.string.app_menu_desc_no_device);
        }

        if (item == null) {
            item = new UsageRecord(4, R.mipmap.ic_device_mgr, R.string.app_menu_device_manager, txt);
        } else {
            item.setDescText(txt);
        }

        return item;
    }

    /**
     * Adds entries in type order 0 to 5. Later calls return the cached list unchanged.
     */
    private List<UsageRecord> buildMenuItems() {

        if (menuItems != null) {
            return menuItems;
        }

        menuItems = new ArrayList<>();
        UsageRecord item = buildFastSwitchItem(null);

        menuItems.add(item);

        // The semi-protection entry has no builder method; refreshItems updates its value and text
        // inline under mask 0x4.
        item = new UsageRecord(1, R.mipmap.ic_protection, R.string.app_menu_semi_protection,
                BatteryGuard.getInstance(context).getSemiFullProtectionText());
        item.setValue(BatteryGuard.getInstance(context).getSemiFullProtectionValue());
        menuItems.add(item);
        item = buildModeItem(null);
        menuItems.add(item);
        item = buildTempItem(null);
        menuItems.add(item);
        item = buildDeviceItem(null);
        menuItems.add(item);

        item = buildSettingsItem(null);

        menuItems.add(item);
        return menuItems;
    }

    /**
     * The version label is used only when the entry is created. The badge is recomputed on every
     * call from hasUpdate().
     */
    private UsageRecord buildSettingsItem(UsageRecord item) {
        if (versionChecker == null) {
            versionChecker = new UpdateChecker(context);
        }

        if (item == null) {
            item = new UsageRecord(5, R.mipmap.ic_settings, R.string.app_settings,
                    UiUtils.getVersionLabel(context));
        }

        boolean hasNewVersion = false;

        if (versionChecker.hasUpdate()) {
            item.setDescRes(R.string.app_menu_desc_new_version);
            hasNewVersion = true;
        }

        item.setBadgeVisible(hasNewVersion);
        return item;
    }

    // mask bits: 0x1 temperature, 0x2 fast switch and devices, 0x4 semi protection,
    // 0x10 charge mode, 0x20 settings
    private void refreshItems(int mask) {
        // A refresh that arrives before start() builds the menu first, so the loop always has
        // entries to match.
        if (menuItems == null) {
            menuItems = buildMenuItems();
        }
        boolean hasMenuChanged = false;
        // Each entry's type selects one branch, and mask 0x2 covers two types (0 and 4). For
        // example, onSettingsRestored's mask 0x14 rebuilds only the type 2 and type 1 entries.
        for (UsageRecord menuItem : menuItems) {
            if ((mask & 0x1) != 0 && menuItem.getType() == 3) {
                buildTempItem(menuItem);
                hasMenuChanged = true;
            } else if ((mask & 0x2) != 0 && menuItem.getType() == 0) {
                buildFastSwitchItem(menuItem);
                hasMenuChanged = true;
            } else if ((mask & 0x10) != 0 && menuItem.getType() == 2) {
                buildModeItem(menuItem);
                hasMenuChanged = true;
            } else if ((mask & 0x4) != 0 && menuItem.getType() == 1) {
                menuItem.setValue(BatteryGuard.getInstance(context).getSemiFullProtectionValue());
                menuItem.setDescText(BatteryGuard.getInstance(context).getSemiFullProtectionText());
                hasMenuChanged = true;
            } else if ((mask & 0x20) != 0 && menuItem.getType() == 5) {
                buildSettingsItem(menuItem);
                hasMenuChanged = true;
            } else if ((mask & 0x2) != 0 && menuItem.getType() == 4) {
                buildDeviceItem(menuItem);
                hasMenuChanged = true;
            }
        }


        // Nothing is posted when no entry matched the mask. postValue lets callbacks on any thread
        // publish, and observers get the value on the main thread.
        if (hasMenuChanged) {
            menuItemsLive.postValue(buildMenuItems());
        }
    }

    private String formatTemperature(int value) {
        // Converts tenths to one decimal place, so 352 becomes "35.2". String.format uses the
        // default locale, so the decimal separator can be a comma.
        return context.getString(R.string.app_temperature_format, String.format("%.1f", value * 0.1f));
    }

    public void pushBatteryInfo(BatteryStatus status) {
        // Setting the observable field notifies any views bound to it.
        batteryData.set(status);
    }

    /**
     * get battery menu items
     *
     * @return menu items
     */
    public LiveData<List<UsageRecord>> getMenuItems() {
        return menuItemsLive;
    }

    @Override
    public void onAction(Dialog dialog, BatteryReading reading, int action) {
        // Action 1 applies the dialog value. Type 0 sets semi-full protection and type 1 sets
        // the temperature threshold. The dialog is dismissed for every action.
        if (action == 1) {
            switch (reading.getType()) {
                case 0: {

                    // The dialog value is cast to int and passed as text, so 85.0 is stored as
                    // "85".
                    BatteryGuard.getInstance(context).setSemiFullProtection((int) reading.getValue() + "");
                    refreshItems(0x4);
                    break;
                }
                case 1:
                    BatteryGuard.getInstance(context).setHighTemperatureThreshold(reading.getValue());
                    refreshItems(0x1);
                    break;
            }
        }

        dialog.dismiss();
    }


    public void start() {
        // Types 1, 2, 6, 7 and 8 match the actions handled in onStatus and onEvent.
        registerListener(1, this);
        registerListener(2, this);
        registerListener(6, this);
        registerListener(7, this);
        registerListener(8, this);

        // Seeds the device count before the first post, so the device entry starts with the
        // service's current list.
        batteryState.setDeviceCount(BatteryServiceClient.getInstance().getDevices() == null ? 0
                : BatteryServiceClient.getInstance().getDevices().size());
        menuItemsLive.postValue(buildMenuItems());
        // Must stay paired with the unregisterReceiver call in onCleared.
        context.registerReceiver(restoreReceiver, restoreFilter);
    }

    public void onSettingsRestored() {
        refreshItems(0x10 | 0x4);
    }

    @Override
    public void onItemSelected(Dialog dialog, int index, BatteryEntry entry) {
        // The mode is stored first, so that buildModeItem reads the new value during the refresh.
        BatteryGuard.getInstance(context).setChargeMode(entry.getMode());
        refreshItems(0x10);
        dialog.dismiss();
    }

    @Override
    public void onTextChanged(String text) {
        // Only stores the text; no menu entry depends on it, so nothing is refreshed.
        BatteryGuard.getInstance(context).setTimeSchedule(text);
    }

    @Override
    protected void onCleared() {
        unregisterListener(this);
        context.unregisterReceiver(restoreReceiver);
    }
}
