/*
 * Reads the app's own package info for its version name and code, and shuts the app down by
 * stopping each service declared in the manifest and cancelling notification 900. When the lookup
 * fails it is logged, and the version getters fall back to "" and 0.
 */
package com.miterix.log;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class AppExitHelper {
    /** The id of the app's (update) notification. */
    private static final int NOTIFICATION_ID = 900;

    /**
     * flags selects what extra data is filled in; GET_SERVICES fills the services array used by
     * exitApp.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info != null ? info.versionCode : 0;
    }

    /** Stops the app's services and removes its notification; the activities finish themselves. */
    public static void exitApp(Context context) {
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SERVICES);
        if (info != null && info.services != null) {
            // Stops every declared service whether it runs or not; stopping a service that is not
            // running does nothing.
            for (ServiceInfo service : info.services) {
                context.stopService(new Intent().setComponent(new ComponentName(context, service.name)));
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
