/*
 * Static helpers for the battery screens: converting a percent to a scaled value, loading and
 * caching a custom typeface, fetching drawables on old and new API levels, and formatting
 * temperature, charge duration and version text. The scale fields are public and mutable, so
 * percentToValue uses whatever values callers last assigned.
 */
package com.miterix.batteryguard.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;

import com.miterix.batteryguard.R;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.log.AppExitHelper;

public final class UiUtils {

    /**
     * Maps 0..100 linearly into the range starting at offsetValue; with the defaults, 50 gives 0.5
     * * 240 + 0 = 120.
     */
    public static float percentToValue(int percent) {
        return (percent / 100.0f) * rangeValue + offsetValue;
    }

    public static long animationDuration = 2000;

    public static float baseValue = 210;
    public static float rangeValue = 240;
    public static float offsetValue = 0;

    static Typeface typeface;

    /**
     * The typeface is cached in a static field, so the first caller's context loads it and later
     * calls reuse that instance.
     */
    public static Typeface loadTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets (), "bebasneue_regular.otf");
        }
        return typeface;
    }

    /**
     * Context.getDrawable(int) exists only from API 21, so older versions go through Resources.
     */
    public static Drawable getDrawableCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable (id);
        } else {
            return context.getResources ().getDrawable (id);
        }
    }

    public static String formatTemperature(Context context, float temperature) {
        // The float is turned into text before formatting, so 36.5f is passed as "36.5".
        return context != null ? context.getString(R.string.app_temperature_format, temperature+"") : "";
    }
    public static String formatStatusDuration(Context context, BatteryStatus batteryStatusValue) {
        if (batteryStatusValue == null) {
            return "";
        }
        // Days are folded into hours: 1 day, 3 hours and 5 minutes give 27 hours and 5 minutes.
        // Zero parts are left out, so a zero duration passes an empty string.
        int hour = batteryStatusValue.chargeState.duration.days * 24 + batteryStatusValue.chargeState.duration.hours;
        int minute = batteryStatusValue.chargeState.duration.minutes;
        String result = "";
        if (hour > 0) {
            result += hour + context.getString (R.string.app_hour);
        }
        if (minute > 0) {
            result += minute + context.getString (R.string.app_minute);
        }

        return context.getString(batteryStatusValue.chargeState.status == BatteryManager.BATTERY_STATUS_CHARGING ? R.string.app_battery_charged_time : R.string.app_battery_used_time, result);
    }

    public static String getVersionLabel (Context context) {
        return "V"+ AppExitHelper.getVersionName (context);
    }
}
