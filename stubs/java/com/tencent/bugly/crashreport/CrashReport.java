package com.tencent.bugly.crashreport;

import android.content.Context;

/** Stand-in for Bugly crash reports (a remote service, not reachable here): only remembers that it was initialised. */
public class CrashReport {
    private static boolean initialised;

    public static void initCrashReport(Context context, String appId, boolean debug) {
        initialised = true;
    }
}
