/*
 * Reflection helpers that write private static fields, used to reset cached singletons and
 * settings between tests; setStatic turns any lookup or access failure into an AssertionError, so
 * a renamed field fails the test.
 */
package com.miterix.batteryguard;

import com.miterix.batteryguard.pub.BatteryGuard;

import java.lang.reflect.Field;

/** Robolectric keeps the app's static fields between tests: each test starts BatteryGuard afresh. */
public final class TestSupport {
    public static void resetBatteryGuard() {
        setStatic(BatteryGuard.class, "instance", null);
        // The cached mode and threshold are set back to -1 along with the instance.
        setStatic(BatteryGuard.class, "chargeMode", -1);
        setStatic(BatteryGuard.class, "highTemperatureThreshold", -1f);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
