/*
 * Parses the cached update array: element 0 carries the app name, download path, version, optional
 * description and urgency, and a semicolon-separated server list, and element 1 carries the time
 * of the last check. Parsing happens once in the constructor, and any exception is logged and
 * swallowed, so fields read before the failure keep their values and the rest stay at 0 or null.
 * The getters only return those parsed values.
 */
package com.miterix.batteryguard.update;

import android.content.Context;
import android.text.TextUtils;

import com.miterix.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionInfo {
    private String downloadPath;
    private String appName;
    private String versionName;
    private int versionCode;
    private String versionDesc;
    private int stateUrgent;
    private List<String> serverList;
    private long lastCheck;

    Context context;

    public VersionInfo(Context context, JSONArray array) {
        this.context = context;
        parseJson (array);
    }

    /**
     * Fields are read in order inside one try block. For example, if serverList is missing,
     * getString throws there, and lastCheck is never read and stays 0.
     */
    private void parseJson (JSONArray array) {
        try {
            if (array.length () > 0) {
                JSONObject job = array.getJSONObject (0);
                appName = job.getString ("appName");
                downloadPath = job.getString ("downloadPath");
                versionName = job.getString ("verName");
                versionCode = job.getInt ("verCode");
                if (job.has ("verDesc")) {
                    versionDesc = job.getString ("verDesc");
                }
                if (job.has ("stateUrgent")) {
                    stateUrgent = job.getInt ("stateUrgent");
                }
                // An empty list string leaves serverList null. Entries are trimmed, and empty
                // middle entries such as in "a;;b" are kept as empty strings.
                String serverListStr = job.getString ("serverList");
                if (!TextUtils.isEmpty (serverListStr)) {
                    serverList = new ArrayList<> ();
                    String []backupList = serverListStr.split (";");
                    for (int idx = 0; idx < backupList.length; idx++) {
                        serverList.add (backupList[idx].trim ());
                    }
                }
            }
            if (array.length () > 1) {
                lastCheck = array.getJSONObject (1).getLong ("lastCheck");
            }
        } catch (Exception e) {
            Logger.logThrowable (e);
        }
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public List<String> getServerList() {
        return serverList;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    /**
     * stateUrgent stays 0 when the key is absent, so such a version is not urgent.
     */
    public boolean isUrgent () {
        return stateUrgent >= 5;
    }

    /**
     * Requires appName and versionName to have been parsed, since trim on null throws
     * NullPointerException. For example, name "App", version " 2.1" and code 21 give
     * "App_2.1_21.apk".
     */
    public String getApkFileName () {
        return String.format ("%s_%s_%d.apk", appName.trim (),
            versionName.trim (), versionCode);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder ();
        builder.append ("downloadpath:" + downloadPath + "\n");
        builder.append ("versionName:" + versionName + "\n");
        builder.append ("versionCode:" + versionCode + "\n");
        builder.append ("stateUrgent:" + stateUrgent + "\n");
        builder.append ("versionDesc:" + versionDesc + "\n");
        builder.append ("lastCheck:" + lastCheck + "\n");
        builder.append ("serverList:" + ((serverList == null) ? 0 : serverList.size ()) +  "\n");
        if (serverList != null) {
            for (int idx = 0; idx < serverList.size (); idx++) {
                builder.append ("    list:" + serverList.get (idx) + "\n");
            }
        }
        return builder.toString ();
    }
}
