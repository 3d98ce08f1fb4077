/*
 * Formats messages with the calling thread's id and writes them to the Android log under one fixed
 * tag. Debug and error messages also go to an optional listener. The listener sits in one static
 * field, so each setListener call replaces the previous one.
 */
package com.miterix.log;

import android.util.Log;

public class Logger {
    private static LogListener listener;

    public interface LogListener {
        void onLog(int level, String tag, String msg);
    }


    public static String formatMessage(String format, Object... args) {
        // Each String[] argument is replaced in the args array itself by its bracketed text, so
        // String.format prints the contents and not an array reference.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[])
                args[i] = formatArray((String[]) args[i]);
        }

        format = String.format(format, args);
        // For example, thread id 12 and message "ok" give "[12] ok".
        return "[" + Thread.currentThread().getId() + "] " + format;
    }

    private static String formatArray(String[] values) {
        if (values.length == 0)
            return "[]";

        StringBuilder builder = new StringBuilder("[");
        // The loop stops one element early, so the last element is appended without a trailing
        // separator: {"a", "b"} becomes "[a, b]".
        for (int i = 0, n = values.length - 1; i < n; i++) {
            builder.append(values[i]);
            builder.append(", ");
        }

        builder.append(values[values.length - 1]);
        builder.append("]");

        return builder.toString();
    }

    public static void setListener(LogListener callback) {
        listener = callback;
    }

    public static void logException(Throwable exception) {
        if (exception == null)
            return;

        // Exceptions go only to the Android log, and the listener is not called.
        Log.e("BatteryGuard", ExceptionUtils.describe(exception));
    }

    public static void logDebug(String format, Object... args) {
        String msg = formatMessage(format, args);
        Log.d("BatteryGuard", msg);
        if (listener != null)
            listener.onLog(Log.DEBUG, "BatteryGuard", msg);
    }

    public static void logThrowable(Throwable throwable) {
        logException(throwable);
    }

    public static void logError(String format, Object... args) {
        String msg = formatMessage(format, args);
        Log.e("BatteryGuard", msg);
        if (listener != null)
            listener.onLog(Log.ERROR, "BatteryGuard", msg);
    }

}
