/*
 * Asks update servers for the newest app version and keeps the answer in a private file.
 * checkServers posts the app's version details to each server in turn, parses the first JSON
 * object of the reply, appends a check timestamp and writes the array to the cache; the other
 * queries rebuild a VersionInfo from that cache. The cached version code and name are also copied
 * into fields that hasUpdate compares with the installed version. No method synchronizes, so calls
 * that share one instance need to run in order on one thread.
 */
package com.miterix.batteryguard.update;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.miterix.batteryguard.R;
import com.miterix.log.AppExitHelper;
import com.miterix.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker {

    Context context;
    private VersionInfo info;
    private int newVersionCode = -1;
    private String versionName;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the cache file with the whole string; an IOException is swallowed and only shows
     * up as a false return.
     */
    private boolean writeCache (String content) {
        try {
            FileOutputStream fos = context.openFileOutput ("verInfo.cfg", Context.MODE_PRIVATE);
            fos.write (content.getBytes ());
            fos.close ();
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Sizes the buffer from available() and reads once. A missing file raises an IOException, so
     * the result is null rather than an empty string.
     */
    private String readCache () {
        try {
            FileInputStream fis = context.openFileInput ("verInfo.cfg");
            if (fis != null) {
                byte[] buffer = new byte[fis.available ()];
                fis.read (buffer);
                fis.close ();
                return new String (buffer);
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Queries the servers in turn and returns 0 on success, else an error code
     * (17 unknown host, 18 protocol error, 19 bad JSON, 20 malformed URL).
     */
    public int checkServers (String servers) {
        if (TextUtils.isEmpty (servers)) {
            servers = "http://www.vendor.example:80";
        }
        // A string made only of separators, such as ";;", splits into no entries, and the two
        // built-in servers are tried instead.
        String []backupSites = servers.split (";");
        if (backupSites == null || backupSites.length < 1) {
            backupSites = new String [] {"http://www.vendor.example:80", "http://android.mirror.example:80"};
        }
        // Starts at 17 so an empty attempt list reports an unknown host. Each failure overwrites
        // the code, except encoding and plain IO errors, so the code from the last failing server
        // is returned; for example an unknown host then bad JSON gives 19.
        int resultCode = 17;
        for (String srv : backupSites) {
            HttpClient client = null;
            try {
                final String url = srv + "/bgver";
                final HttpPost request = new HttpPost (url);
                request.setHeader ("Connection", "close");
                List<NameValuePair> nameValuePairs = new ArrayList<> ();
                // These values go into the form-encoded POST body as fields, not as HTTP headers.
                nameValuePairs.add (new BasicNameValuePair ("User-Agent", "BattGuard/" +
                    AppExitHelper.getVersionName (context) + "/" +
                    Build.MODEL + "/" +
                    Build.VERSION.SDK_INT + ""));
                nameValuePairs.add (new BasicNameValuePair ("Client-Ver", AppExitHelper.getVersionCode (context) + ""));
                nameValuePairs.add (new BasicNameValuePair ("Version_Name",
                    context.getResources ().getString (R.string.version_name)));
                request.setEntity (new UrlEncodedFormEntity (nameValuePairs, "UTF-8"));

                client = new DefaultHttpClient ();
                final HttpParams httpParameters = client.getParams ();
// Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout (httpParameters, timeoutConnection);
// Set the default socket timeout (SO_TIMEOUT)
// in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout (httpParameters, timeoutSocket);
                final HttpResponse response = client.execute (request);
                if (response.getStatusLine ().getStatusCode () == HttpStatus.SC_OK) {
                    if (response.getEntity () != null) {
                        String result = EntityUtils.toString (response.getEntity ());

                        // Character code 13 is a carriage return: a reply starting with one drops
                        // its first two characters, and one with it second drops its first three,
                        // before JSON parsing.
                        if (result.length () > 1 && result.charAt (0) == 13) {
                            result = result.substring (2);
                        } else if (result.length () > 2 && result.charAt (1) == 13) {
                            result = result.substring (3);
                        }
                        JSONArray array = new JSONArray (result);
                        if (array.length () > 0) {
                            final JSONObject job = array.getJSONObject (0);
                            newVersionCode = job.getInt ("verCode");
                            versionName = job.getString ("verName");
                            // The timestamp becomes a further array element; VersionInfo reads
                            // lastCheck from element 1.
                            JSONObject checkTime = new JSONObject ();
                            checkTime.put ("lastCheck", System.currentTimeMillis ());
                            array.put (checkTime);

                            info = new VersionInfo (context, array);
                            // The cache write result is ignored, so a success code is returned
                            // even if the file was not updated.
                            writeCache (array.toString ());
                            resultCode = 0;
                            // The first server that yields a non-empty array ends the loop; a
                            // non-200 status or an empty array moves on to the next server.
                            break;
                        }
                    }
                } else {
                    Logger.logError (response.getStatusLine ().toString ());
                }
            } catch (final MalformedURLException e) {
                resultCode = 20;
            } catch (final UnknownHostException e) {
                resultCode = 17;
            } catch (final UnsupportedEncodingException e) {
                // the result code is left unchanged
            } catch (final ClientProtocolException e) {
                resultCode = 18;
            } catch (final IOException e) {
                // the result code is left unchanged
            } catch (JSONException e) {
                resultCode = 19;
            } finally {
                // Each attempt makes its own client, so its connections are released here whether
                // the attempt succeeded or threw.
                if (client != null) {
                    client.getConnectionManager ().shutdown ();
                }
            }
        }
        return resultCode;
    }

    /**
     * With loadCache true an in-memory result is reused; otherwise the cache file is reparsed,
     * which can replace info with null.
     */
    public VersionInfo loadInfo(boolean loadCache) {
        if (loadCache && info != null) {
            return info;
        }
        info = readCachedInfo ();
        return info;
    }

    /**
     * When no version code is known yet, the daily check is called only for its side effect of
     * loading the cached code. A missing cache leaves -1, which is logged and then compared with
     * the installed version code.
     */
    public boolean hasUpdate () {
        if (newVersionCode <= 0) {
            isDailyCheckDue ();
        }
        if (newVersionCode <= 0) {
            Logger.logError ("Has error, newVerCode = %d", newVersionCode);
        }
        return newVersionCode > AppExitHelper.getVersionCode (context);
    }

    public boolean isUrgent () {
        info = readCachedInfo ();
        if (info == null) {
            return false;
        }
        return info.isUrgent ();
    }

    /**
     * Also refreshes info, the version code and name from the cache. A missing cache counts as
     * due, and a lastCheck of 0 is always due since the current time far exceeds 86,400,000 ms.
     */
    public boolean isDailyCheckDue () {
        info = readCachedInfo ();
        if (info == null) {
            return true;
        }
        newVersionCode = info.getVersionCode ();
        versionName = info.getVersionName ();
        return System.currentTimeMillis () - info.getLastCheck () >= 86400 * 1000;
    }

    /**
     * Same as the daily check but with a 60,000 ms interval.
     */
    public boolean isMinuteCheckDue () {
        info = readCachedInfo ();
        if (info == null) {
            return true;
        }
        newVersionCode = info.getVersionCode ();
        versionName = info.getVersionName ();
        return System.currentTimeMillis () - info.getLastCheck () >= 60 * 1000;
    }

    public int checkUpdateDefault () {
        return checkServers (null);
    }

    /**
     * An empty or missing cache and unparseable JSON both give null; VersionInfo catches its own
     * field errors, so a non-null result may be only partly filled.
     */
    protected VersionInfo readCachedInfo () {
        String ret = readCache ();
        if (TextUtils.isEmpty (ret)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray (ret);
            return new VersionInfo (context, array);
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        return null;
    }
}
