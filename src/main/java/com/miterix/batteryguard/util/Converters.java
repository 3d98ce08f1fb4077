package com.miterix.batteryguard.util;

import java.util.Date;

/**
 * Room type converters between Date and epoch milliseconds; null maps to null both ways.
 */
public class Converters {
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
