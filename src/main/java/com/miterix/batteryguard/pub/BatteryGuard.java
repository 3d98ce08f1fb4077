/*
 * Keeps one shared instance that opens PrefsStore, holds the latest BatteryStatus and fans
 * numbered actions out to registered Callback listeners. For action 1, dispatch decides whether
 * the new status counts as a change and stages it in the store editor. It then delivers onTick and
 * onStatus, commits, and rolls the status's last fields forward; other actions reach listeners
 * through onEvent. The other methods read, cache and write user settings in mainPrefs, with cached
 * fields holding a value until a setter, clearSchedule or resetPreferences discards it.
 */
package com.miterix.batteryguard.pub;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.miterix.log.MultiValueMap;

import java.util.ArrayList;

public class BatteryGuard {
    /**
     * -1 means not loaded yet; getHighTemperatureThreshold fills it from mainPrefs, and the setter
     * overwrites it only after a successful commit. Being static, the cached value outlives any
     * one instance.
     */
    private static float highTemperatureThreshold = -1f;
    /**
     * -1 means not loaded; it is cached lazily like the threshold, and setChargeMode only ever
     * stores 0 to 2.
     */
    private static int chargeMode = -1;
    private static BatteryGuard instance;
    /**
     * 0 or less means not parsed, so getMinimumPercent reads the setting again.
     */
    private int minimumPercent = 0;
    private ScheduleUtil.TimeOfDay schedule = null;
    private BatteryStatus status;
    private MultiValueMap<Integer, Callback> listeners = new MultiValueMap<>();
    private Context context;
    private long timestamp;
    /**
     * Set by saveStatus so that commitState knows to roll the last fields forward; every dispatch
     * resets it first.
     */
    private boolean saving;
    private PrefsStore prefs;
    /**
     * Edits on storePrefs from saveStatus or savePeriodic accumulate here until commitState writes
     * them at the end of the dispatch.
     */
    private SharedPreferences.Editor editor;
    private HistoryLogger logger = null;

    private BatteryGuard(Context context) {
        this.context = context;
        prefs = new PrefsStore(this.context);
        // The settings are read before the BLE service hands over its status.
        prefs.initPrefs();
        editor = prefs.storePrefs.edit();
    }

    /**
     * Creates the single instance lazily. Later calls ignore their context, and a first call with
     * a null context returns null.
     */
    public static BatteryGuard getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new BatteryGuard(context);
        }
        return instance;
    }

    /**
     * Logs when status or plugged state differs from the last committed values, or when lastTime
     * is not before now. Otherwise it logs only while unplugged (plugged 0) and only when percent
     * exceeds the stored previous_charge by more than 20. With previous_charge 50, a reading of 71
     * logs and 70 does not; with nothing stored, the default 100 needs more than 120.
     */
    private boolean shouldLogStatus() {
        int chargePercent = prefs.storePrefs.getInt("previous_charge", 100);
        boolean result = status.lastStatus != status.status ||
                status.lastTime >= timestamp ||
                status.lastPlugged != status.plugged;
        if (result) return true;
        if (status.plugged != 0) return false;
        return status.percent > chargePercent + 20;
    }

    /**
     * Stages a full snapshot: the last_ keys used by change checks plus the previous_ baseline.
     * Nothing is written until commitState.
     */
    private void saveStatus() {
        saving = true;
        editor.putLong("last_status_cTM", timestamp);
        editor.putInt("last_status", status.status);
        editor.putInt("last_percent", status.percent);
        editor.putInt("last_plugged", status.plugged);

        editor.putInt("previous_charge", status.percent);
        editor.putInt("previous_temp", status.temperature);
        editor.putInt("previous_health", status.health);
    }

    /**
     * Refreshes the previous_ baseline only at multiples of ten, e.g. 80 but not 83, so between
     * logged changes the baseline used by shouldLogStatus moves in 10-point steps.
     */
    private void savePeriodic() {
        if (status.percent % 10 == 0) {
            editor.putInt("previous_charge", status.percent);
            editor.putInt("previous_temp", status.temperature);
            editor.putInt("previous_health", status.health);
        }
    }

    /**
     * Runs after every dispatch, even when nothing was staged. commit is synchronous, and the last
     * fields are copied only when saveStatus ran, so the next shouldLogStatus and hasChanged
     * compare against the snapshot just written.
     */
    private void commitState() {
        editor.commit();
        if (saving) {
            //确保下次调用时不再走入这里
            status.lastTime = timestamp;
            status.lastStatus = status.status;
            status.lastPercent = status.percent;
            status.lastPlugged = status.plugged;
        }
    }

    public SharedPreferences getPreferences() {
        return prefs.getMainPrefs();
    }

    /**
     * The callback gets the shared PrefsStore before it is added under the action code, so it can
     * read settings from its first delivery.
     */
    public void registerListener(int what, Callback callback) {
        if (callback != null) {
            callback.setStore(prefs);
            listeners.put(what, callback);
        }
    }

    /**
     * Codes above 9 are dropped before anything runs. Action 1 treats args[0] as the new
     * BatteryStatus; other codes pass up to three args to onEvent, with missing ones as null.
     * timestamp is taken once, so every listener and the stored snapshot share it.
     */
    public void dispatch(int action, Object... args) {
        if (action > 9) return;
        ArrayList<Callback> callbacks = listeners.get(action);
        Object arg0 = null;
        if (args != null && args.length > 0) arg0 = args[0];
        timestamp = System.currentTimeMillis();

        boolean logStatus = false;
        saving = false;
        if (action == 1) {
            // Any other argument keeps the previous status, so setBatteryStatus must have run first.
            if (arg0 != null && arg0 instanceof BatteryStatus) {
                status = (BatteryStatus) arg0;
            }
            logStatus = shouldLogStatus();
            if (logStatus) {
                saveStatus();
            } else {
                savePeriodic();
            }
        }
        // Each listener gets onTick first, so it holds this dispatch's timestamp and log decision
        // before onStatus or onEvent runs.
        if (null != callbacks && callbacks.size() > 0) {
            for (Callback callback : callbacks) {
                callback.onTick(timestamp, logStatus);
                if (action == 1) {
                    callback.onStatus(status);
                } else {
                    Object arg1 = null;
                    if (args != null && args.length > 1) arg1 = args[1];
                    Object arg2 = null;
                    if (args != null && args.length > 2) arg2 = args[2];
                    callback.onEvent(action, arg0, arg1, arg2);
                }
            }
        }
        commitState();
    }

    /**
     * On API 23 and later the exact alarm also fires during Doze idle; older releases use plain
     * set.
     */
    public void scheduleAlarm(AlarmManager manager, int type, long trigger, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(type, trigger, intent);
        } else {
            manager.set(type, trigger, intent);
        }
    }

    /**
     * Creates the HistoryLogger once per BatteryGuard and registers it for actions 1, 4 and 2; its
     * init runs only on the first of these calls.
     */
    public void register(Service service) {
        if (null == service) return;
        if (logger == null) logger = new HistoryLogger(service);
        logger.register(1);
        logger.register(4);
        logger.register(2);
    }

    public void onStart() {
    }

    public void unregisterListener(Callback callback) {
        // setStore(null) detaches the callback from the shared prefs before it is removed.
        if (callback != null) callback.setStore(null);
        listeners.remove(callback);
    }

    /**
     * Must precede any status dispatch. registerReceiver with a null receiver only returns the sticky
     * battery intent.
     */
    public void setBatteryStatus(BatteryStatus status) {
        this.status = status;
        // initPrefs does nothing once the files are open; a fresh editor replaces the one made in
        // the constructor.
        prefs.initPrefs();
        editor = prefs.storePrefs.edit();
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        status.update(intent, prefs.storePrefs);
    }

    public boolean setHighTemperatureThreshold(float high) {
        boolean commit = prefs.mainPrefs.edit()
                .putFloat("pref_key_high_temperature_threshold", high).commit();
        if (commit) {
            highTemperatureThreshold = high;
        }
        return commit;
    }

    //由于电量树枝的单位是0.1摄氏度，如果传入的温度为0或负数，将直接返回false
    public boolean isHighTemperature(int temperature) {
        // Loads the configured threshold on first use. With the default 60, a reading of 610 gives
        // 61.0 and returns true, while 590 returns false.
        if (temperature > 0) {
            float t = temperature * 0.1f;
            if (-1f == highTemperatureThreshold) getHighTemperatureThreshold();
            if (t > highTemperatureThreshold) return true;
        }
        return false;
    }

    //"HH:mm"，暂无秒
    public boolean setTimeSchedule(String time) {
        // The text is stored without validation; clearing the cache makes getSchedule parse it
        // again, and a malformed value parses to -1 for both hour and minute.
        boolean commit = prefs.mainPrefs.edit()
                .putString("pref_key_time_schedule", time).commit();
        if (commit) {
            clearSchedule();
        }
        return commit;
    }

    public boolean setMinimumPercent(String entry, int index) {
        // Empty entries are refused. On success the cache is zeroed, so the next getMinimumPercent
        // parses the new text.
        if (TextUtils.isEmpty(entry)) return false;
        boolean commit = prefs.mainPrefs.edit().putString("pref_key_minmum_percent", entry)
                .putInt("pref_key_minmum_percent_index", index).commit();
        if (commit) {
            minimumPercent = 0;
        }
        return commit;
    }

    /**
     * entry must be non-null. A trailing % is stripped, unparsable text keeps 100, values below 95
     * are raised to 95, and protection is enabled only below 100. For example, "97%" stores 97
     * enabled, "90" stores 95 enabled and "abc" stores 100 disabled; the commit result is not
     * returned.
     */
    public void setSemiFullProtection(String entry) {
        String percent = entry;
        if (percent.endsWith("%")) {
            percent = percent.substring(0, percent.length() - 1);
        }
        int value = 100;
        try {
            value = Integer.valueOf(percent);
        } catch (Exception ignore) {
        }
        if (value < 95) value = 95;
        boolean allow = value < 100;
        prefs.mainPrefs.edit()
                .putInt("pref_key_semi_full_protection_value", value)
                .putBoolean("pref_key_allow_semi_full_protection", allow)
                .commit();
    }

    //0.1℃为为单位，60 =6度
    public boolean isTooHot(int temperature) {
        // Uses a fixed limit that does not depend on the configured threshold: 460 gives 46.0 and
        // returns true, and 300 returns false.
        if (temperature > 0) {
            float t = temperature * 0.1f;
            if (t > 45f) return true; //45℃高温
        }
        return false;
    }

    // Live battery updates are kept while charging through the switch, as long as the battery
    // reports a voltage.
    public boolean shouldMonitor(int voltage) {
        return voltage > 0;
    }

    public boolean hasChanged() {
        // Compares against the last fields, which commitState refreshes only after a saved status;
        // status must already be set.
        return (status.lastStatus != status.status || status.lastPlugged != status.plugged);
    }

    public boolean setChargeMode(int mode) {
        // Modes outside 0 to 2 are refused without touching prefs; the cache changes only after
        // the commit succeeds.
        if (mode >= 0 && mode <= 2) {
            boolean commit = prefs.mainPrefs.edit().putInt("pref_key_charge_mode", mode).commit();
            if (commit) {
                chargeMode = mode;
            }
            return commit;
        } else return false;
    }

    public int getMinimumPercent() {
        // Parses e.g. "30%" to 30 and caches it. An empty, unparsable or non-positive setting
        // leaves the cache at 0 or below, so each call reads prefs again and returns the default
        // 20.
        if (minimumPercent <= 0) {
            String value = prefs.mainPrefs.getString("pref_key_minmum_percent", null);
            if (!TextUtils.isEmpty(value)) {
                try {
                    if (value.endsWith("%")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    minimumPercent = Integer.parseInt(value);
                } catch (Exception ignore) {
                    minimumPercent = 0;
                }
            }
        }
        return minimumPercent > 0 ? minimumPercent : 20;
    }

    public int getMinimumPercentIndex() {
        return prefs.mainPrefs.getInt("pref_key_minmum_percent_index", 4);
    }

    public ScheduleUtil.TimeOfDay getSchedule() {
        // Parsed once, with default text 08:00, and cached until clearSchedule or
        // resetPreferences.
        if (schedule == null) {
            String time = prefs.mainPrefs.getString("pref_key_time_schedule", "08:00");
            schedule = new ScheduleUtil.TimeOfDay(time);
        }
        return schedule;
    }

    public String getScheduleText() {
        return prefs.mainPrefs.getString("pref_key_time_schedule", "08:00");
    }

    public boolean isFastChargeAllowed() {
        return false;
    }

    public boolean isSemiFullProtectionAllowed() {
        return prefs.mainPrefs.getBoolean("pref_key_allow_semi_full_protection", false);
    }

    public int getSemiFullProtectionValue() {
        return prefs.mainPrefs.getInt("pref_key_semi_full_protection_value", 100);
    }

    public String getSemiFullProtectionText() {
        return getSemiFullProtectionValue() + "%";
    }

    /**
     * Loads once from mainPrefs with default 60; the static cache then holds until
     * setHighTemperatureThreshold or resetPreferences changes it.
     */
    public float getHighTemperatureThreshold() {
        if (highTemperatureThreshold == -1f) {
            highTemperatureThreshold = prefs.mainPrefs.getFloat(
                    "pref_key_high_temperature_threshold", 60f);
        }
        return highTemperatureThreshold;
    }

    public int getChargeMode() {
        if (chargeMode == -1) {
            chargeMode = prefs.mainPrefs.getInt("pref_key_charge_mode", 0);
        }
        return chargeMode;
    }

    public boolean resetPreferences() {
        boolean commit = prefs.mainPrefs.edit()
                .remove("pref_key_time_schedule")
                .remove("pref_key_charge_mode")
                .remove("pref_key_high_temperature_threshold")
                .remove("pref_key_allow_fast_charge")
                .remove("pref_key_allow_semi_full_protection")
                .remove("pref_key_allow_log")
                .remove("pref_key_semi_full_protection_value")
                .remove("pref_key_minmum_percent_index")
                .remove("pref_key_minmum_percent")
                .remove("pref_key_show_notification")
                .commit();
        // The caches are cleared so getters reload defaults; minimumPercent is set to 20, the same
        // value getMinimumPercent falls back to.
        if (commit) {
            //恢复到初始状态
            schedule = null;
            highTemperatureThreshold = -1f;
            chargeMode = -1;
            minimumPercent = 20;
        }
        return commit;
    }

    public void clearSchedule() {
        schedule = null;
    }
}
