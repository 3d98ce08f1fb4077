/*
 * Drives DefaultUpdateService through its three action strings against a local UpdateServer on
 * port 80, which serves a version answer and the APK from the app's cache folder. Each test resets
 * BatteryGuard and the service's static lastUpdateTime. It then starts the service directly and
 * waits on the main looper. Finally it inspects the started intents, the shown dialogs and
 * notification 900. The helpers consume the shadow application's queues of started intents, so the
 * order of checks matters.
 */
package com.miterix.batteryguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.Callback;
import com.miterix.batteryguard.pub.PrefsStore;
import com.miterix.batteryguard.update.UpdateChecker;
import com.miterix.batteryguard.update.UpdateCheckerTest;
import com.miterix.peers.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update jobs through the app's default server name, which the hosts file maps to the stand-in on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public class DefaultUpdateServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getCacheDir(), "server");
    /**
     * The file the server offers for download; only its presence and name matter to the tests, as
     * setUp fills it with 50000 zero bytes.
     */
    private final File apk = new File(root, "BattGuard_2.21_21.apk");
    private UpdateServer server;
    private static final String AUTO = "com.miterix.bg.update.action.CHECK_VERSIONINFO";
    private static final String MANUAL = "com.miterix.bg.update.action.CHECK_VERSION";
    private static final String DOWNLOAD = "com.miterix.bg.update.action.START_DOWNLOAD";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBatteryGuard();
        // Set to -1 before each test so every test starts the service from the same static state.
        TestSupport.setStatic(DefaultUpdateService.class, "lastUpdateTime", -1L);
        // FileProvider keeps its roots from the first test, whose folders Robolectric has replaced
        TestSupport.setStatic(FileProvider.class, "sCache", new HashMap<>());
        root.mkdirs();
        Files.write(apk.toPath(), new byte[50000]);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void serve(int code, int urgent) throws Exception {
        if (server != null) server.stop();
        // Stops any earlier server first so port 80 is free. In these tests, code 21 counts as a
        // newer version and 20 as not. A nonzero second argument makes the update urgent.
        server = new UpdateServer(80, UpdateCheckerTest.version(code, urgent, "http://www.vendor.example/" + apk.getName()), root);
        // Removes the app's saved verInfo.cfg so that no version file from an earlier answer
        // remains.
        app.deleteFile("verInfo.cfg");
    }

    private DefaultUpdateService start(String action) {
        return start(new Intent(app, DefaultUpdateService.class).setAction(action));
    }

    private DefaultUpdateService start(Intent intent) {
        // create() then startCommand with flags 0 and start id 1 runs onStartCommand; the returned
        // service can then be checked for stopSelf.
        return Robolectric.buildService(DefaultUpdateService.class, intent).create().startCommand(0, 1).get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so that work
        // posted from the service's threads runs. The final assert fails the test on timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The first intent started since the last call with this action, service or activity, waiting for it up to 10 s. */
    private Intent started(final String action, final boolean service, boolean wait) throws InterruptedException {
        final Intent[] found = new Intent[1];
        BooleanSupplier next = () -> {
            // Drains the queue until the first intent with the action; intents passed over before
            // it are consumed and lost, while later ones stay queued.
            for (Intent i; found[0] == null && (i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        };
        // Without waiting, the queue is checked once and null means no matching intent was
        // started.
        if (wait) waitFor(next); else next.getAsBoolean();
        return found[0];
    }

    /** Waits for a showing dialog with this text. */
    private static Dialog dialog(final String text) throws InterruptedException {
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Keeps the last showing dialog whose joined texts contain the text.
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String texts(View view) {
        // Each TextView's text is followed by "|", joined depth first, so contains() can match a
        // dialog's message whatever layout holds it.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            builder.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    private static boolean click(View view, String text) {
        // performClick returns true only when a click listener ran, so a matching label without a
        // listener does not count as clicked.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText()) && view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(900);
    }

    @Test
    public void automaticCheckAfterMainActivityShowsUpdateAndMarksNewVersion() throws Exception {
        serve(21, 0);
        final int[] events = new int[1];
        // Listener id 8 counts onEvent calls; exactly one event is expected by the time the update
        // dialog shows.
        BatteryGuard.getInstance(app).registerListener(8, new Callback() {
            public void onTick(long timestamp, boolean shouldLog) {}
            public void setStore(PrefsStore store) {}
            public int onEvent(int event, Object... params) { return ++events[0]; }
            public int onStatus(BatteryStatus status) { return 0; }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is expected to ask for the automatic check. Robolectric only records that
        // request, so the test hands the intent to a service itself.
        start(started(AUTO, true, true));
        dialog(app.getString(R.string.dlg_app_update_message) + "\nFixes");
        assertEquals(1, events[0]);
        // the prompt time is saved: no new automatic check for 48 hours
        DefaultUpdateService.checkUpdateIfDue(activity);
        // No wait here: the intent must not appear at all.
        assertNull(started(AUTO, true, false));
    }

    @Test
    public void automaticCheckWithoutNewerVersionSavesTimeAndStops() throws Exception {
        serve(20, 0);
        DefaultUpdateService service = start(AUTO);
        // isStoppedBySelf turns true once the service calls stopSelf after finding no newer
        // version.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(BatteryGuard.getInstance(app).getPreferences().getLong("pref_key_last_update_notification", 0) > 0);
    }

    @Test
    public void manualCheckShowsErrorLatestUpdateOrUrgentDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // No server runs yet, so the check fails and the error dialog must appear.
        start(MANUAL);
        dialog(app.getString(R.string.dlg_app_update_error));
        serve(20, 0);
        start(MANUAL);
        dialog(app.getString(R.string.dlg_app_update_nonew));
        serve(21, 0);
        start(MANUAL);
        // An ordinary update can be dismissed by touching outside; the urgent one checked next
        // (urgent 5) cannot.
        assertTrue(shadowOf(dialog(app.getString(R.string.dlg_app_update_message) + "\nFixes")).isCancelableOnTouchOutside());
        serve(21, 5);
        start(MANUAL);
        assertFalse(shadowOf(dialog(app.getString(R.string.dlg_app_update_now_message) + "\nFixes")).isCancelableOnTouchOutside());
    }

    @Test
    public void confirmingDownloadsWithProgressThenOpensInstaller() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        serve(21, 0);
        start(MANUAL);
        // Taps the confirm button, which must start the download that ends in the installer
        // intent.
        assertTrue(click(dialog(app.getString(R.string.dlg_app_update_message)).getWindow().getDecorView(), app.getString(R.string.app_button_confirm)));
        Intent install = started(Intent.ACTION_VIEW, false, true);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.miterix.batteryguard.fileprovider/external_files/Download/" + apk.getName(), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its texts
        // can be read; after a full download they include 100%.
        String shown = texts(notification().contentView.apply(app, new FrameLayout(app)));
        assertTrue(shown, shown.contains("100%"));
    }

    @Test
    public void failedDownloadLeavesRetryNotificationWhoseTapDownloadsAgain() throws Exception {
        serve(21, 0);
        // A check first stores the version info the DOWNLOAD action needs; deleting the APK then
        // makes the server's answer fail.
        assertEquals(0, new UpdateChecker(app).checkUpdateDefault());
        apk.delete();
        DefaultUpdateService service = start(DOWNLOAD);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Notification retry = notification();
        assertTrue(texts(retry.contentView.apply(app, new FrameLayout(app))).contains(app.getString(R.string.dlg_app_updating_downloading_error)));

        Files.write(apk.toPath(), new byte[50000]);
        // Sends the retry notification's PendingIntent; the DOWNLOAD intent it starts is taken
        // from the queue and run as a new service.
        retry.contentIntent.send();
        start(started(DOWNLOAD, true, false));
        assertNotNull(started(Intent.ACTION_VIEW, false, true));
    }
}
