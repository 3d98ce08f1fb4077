/*
 * Opens two SharedPreferences files on demand: mainPrefs for user settings and storePrefs for the
 * last saved battery snapshot. BatteryGuard reads both directly through package access. Both stay
 * null until initPrefs runs.
 */
package com.miterix.batteryguard.pub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefsStore {
    SharedPreferences mainPrefs;
    SharedPreferences storePrefs;
    Context context;

    public PrefsStore(Context context) {
        this.context = context;
    }

    void initPrefs() {
        // mainPrefs guards both files, so repeated calls reuse the first pair.
        if (null == mainPrefs) {
            int mode = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Lets writes from another process show up when the file is reopened; older
                // releases use MODE_PRIVATE.
                mode = Context.MODE_MULTI_PROCESS;
            }
            mainPrefs = context.getSharedPreferences("com.miterix.batterybtmgr.BatteryBTMgr_preferences", mode);
            storePrefs = context.getSharedPreferences("sp_store", mode);
        }
    }

    public SharedPreferences getMainPrefs() {
        return mainPrefs;
    }
}
