/*
 * Static helpers shared by the UI tests. startMain brings up MainActivity from cleared state.
 * findText searches a view tree depth-first for a TextView whose whole text equals the given one.
 * clickText taps that view inside a dialog, and idle advances the main looper in slices of at most
 * 50 ms.
 */
package com.miterix.batteryguard;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miterix.batteryguard.pub.BatteryGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Finds and taps views by their text, and lets time pass for the main looper and the app's threads. */
public final class UiTestSupport {
    /** Default settings, frames on the looper clock, then MainActivity showing its home screen. */
    public static ActivityController<MainActivity> startMain() {
        TestSupport.resetBatteryGuard();
        TestSupport.setStatic(BatteryServiceClient.class, "instance", null);
        // the settings file outlives a test in the same sandbox
        BatteryGuard.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit().clear().commit();
        ShadowChoreographer.setPaused(true);
        // setup() carries the activity through create, start and resume to visible; idle(100) then
        // lets the first frames and posted work run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return controller;
    }

    public static TextView findText(View view, CharSequence text) {
        // Matches the whole text, not part of it, and returns the first match in child order.
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void clickText(Dialog dialog, CharSequence text) {
        // If the text is not found, findText returns null and this call throws
        // NullPointerException, which fails the test.
        findText(dialog.getWindow().getDecorView(), text).performClick();
        idle(100);
    }

    /**
     * Always runs at least one slice, even for 0 ms. Each slice first sleeps 5 ms of real time so
     * the app's own threads can post their results, then advances the looper by min(50,
     * remaining). For example, 120 ms runs as 50, 50 and 20.
     */
    public static void idle(long millis) {
        long t = 0;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(Math.min(50, millis - t), TimeUnit.MILLISECONDS);
            t += 50;
        } while (t < millis);
    }
}
