package com.qmuiteam.qmui.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Stand-in for QMUI 1.0.x's QMUIStatusBarHelper (QMUI 1.0.x on the support library is served by no registry), with
 * only what the app calls: dark status-bar mode, that is light status-bar icons over the app's coloured bars.
 */
public class QMUIStatusBarHelper {

    /** Clears the light-status-bar flag so the icons show light; false where the system has no such flag. */
    public static boolean setStatusBarDarkMode(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }
}
