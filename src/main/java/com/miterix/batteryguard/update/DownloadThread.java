/*
 * Fetches a file over HTTP on its own thread and reports each stage to the handler, with the
 * download id in arg2 of every message so one handler can tell several downloads apart. The file
 * object is made before anything that can fail, so the catch block can delete a partial file. The
 * finished flag is set before the last message is sent (saved or failed), so it is true for both
 * outcomes and does not mean success.
 */
package com.miterix.batteryguard.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.miterix.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK named by the version info into the app's external Download folder (a
 * FileProvider root) and reports to the handler: 1 started (obj the file name), 2 progress (arg1
 * the percent), 3 saved (obj the file's path), or 4 failed.
 */
public class DownloadThread extends Thread {
    private final Context context;
    private final Handler handler;
    private final int id;
    private final VersionInfo info;
    /**
     * Volatile because it is written on this thread and read through isFinished from others, such
     * as the handler's thread.
     */
    private volatile boolean finished = false;

    public DownloadThread (Context context, Handler handler, int id, VersionInfo info) {
        this.context = context;
        this.handler = handler;
        this.id = id;
        this.info = info;
    }

    public boolean isFinished () {
        return finished;
    }

    @Override
    public void run () {
        File file = null;
        try {
            file = new File (context.getExternalFilesDir (Environment.DIRECTORY_DOWNLOADS), info.getApkFileName ());
            handler.obtainMessage (1, 0, id, file.getName ()).sendToTarget ();
            HttpURLConnection connection = (HttpURLConnection) new URL (info.getDownloadPath ()).openConnection ();
            connection.setConnectTimeout (5000);
            connection.setReadTimeout (5000);
            // Any answer other than 200 becomes an IOException, so it takes the same failure path
            // as a network error.
            if (connection.getResponseCode () != HttpURLConnection.HTTP_OK) {
                throw new IOException (connection.getResponseCode () + " " + info.getDownloadPath ());
            }
            // getContentLength gives -1 when the server sends no length; the length > 0 check
            // below then sends no progress, but the file is still saved.
            long length = connection.getContentLength ();
            InputStream in = connection.getInputStream ();
            OutputStream out = new FileOutputStream (file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            for (int count; (count = in.read (buffer)) > 0; ) {
                out.write (buffer, 0, count);
                done += count;
                // only a changed percent is sent, as notification updates that come too fast are dropped.
                if (length > 0 && done * 100 / length != percent) {
                    // Long arithmetic keeps done * 100 from overflowing on large files; for
                    // example, length 50000 and done 8192 give 819200 / 50000 = 16.
                    percent = (int) (done * 100 / length);
                    handler.obtainMessage (2, percent, id).sendToTarget ();
                }
            }
            out.close ();
            in.close ();
            connection.disconnect ();
            finished = true;
            handler.obtainMessage (3, 0, id, file.getAbsolutePath ()).sendToTarget ();
        } catch (Exception e) {
            Logger.logThrowable (e);
            if (file != null) {
                file.delete ();
            }
            finished = true;
            handler.obtainMessage (4, 0, id).sendToTarget ();
        }
    }
}
