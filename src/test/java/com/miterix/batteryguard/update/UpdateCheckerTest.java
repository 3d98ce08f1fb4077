/*
 * Runs UpdateChecker against a local UpdateServer that serves files from a cache folder. It checks
 * the codes that checkServers returns for unreachable servers, unusable answers and valid version
 * lists. It checks the verInfo.cfg cache and the minute and daily check intervals derived from its
 * lastCheck. It also checks a DownloadThread that posts start, progress and then either the saved
 * file or a failure to a Handler. Each test gets a server created in setUp and stopped in
 * tearDown.
 */
package com.miterix.batteryguard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miterix.peers.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = new File(context.getCacheDir(), "server");
    private UpdateServer server;

    /** One element as the server sends it; the app itself is version code 20. */
    public static String version(int code, int urgent, String downloadPath) {
        // verName is "2." followed by the code, so version(21, ...) names 2.21, which matches the
        // file BattGuard_2.21_21.apk served in the download test.
        return "[{\"verCode\":" + code + ",\"verName\":\"2." + code + "\",\"appName\":\"BattGuard\",\"downloadPath\":\""
            + downloadPath + "\",\"serverList\":\"\",\"verDesc\":\"Fixes\",\"stateUrgent\":" + urgent + "}]";
    }

    @Before
    public void setUp() throws Exception {
        // root has to exist before it is given to the server and before the download test writes
        // the apk into it.
        root.mkdirs();
        server = new UpdateServer(0, null, root);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void resultCodesAndLineBreakPrefixes() {
        UpdateChecker checker = new UpdateChecker(context);
        String url = server.getUrl();
        // not running, a 404, an empty array: all stay 17
        assertEquals(17, checker.checkServers("http://127.0.0.1:1"));
        assertEquals(17, checker.checkServers(url));
        server.setAnswer("[]");
        assertEquals(17, checker.checkServers(url));
        // A JSON object instead of an array gives 19, unlike the 17 for no answer or an empty
        // array, so the two codes separate an unusable body from a missing version.
        server.setAnswer("{\"verCode\":21}");
        assertEquals(19, checker.checkServers(url));
        // an empty or one-character body is no JSON either
        for (String body : new String[] {"", "\r"}) {
            server.setAnswer(body);
            assertEquals(19, checker.checkServers(url));
        }
        // a leading CR LF, or a byte-order mark and CR LF, is dropped
        for (String prefix : new String[] {"", "\r\n", "\uFEFF\r\n"}) {
            server.setAnswer(prefix + version(21, 0, ""));
            // prefix is used as the assertion message, so a failure names the prefix that broke.
            assertEquals(prefix, 0, checker.checkServers(url));
        }
        // the next server of the list is asked when one fails
        assertEquals(0, checker.checkServers("http://127.0.0.1:1;" + url));
    }

    @Test
    public void cacheAndCheckIntervals() throws Exception {
        UpdateChecker checker = new UpdateChecker(context);
        assertTrue(checker.isDailyCheckDue());
        assertTrue(checker.isMinuteCheckDue());
        assertFalse(checker.hasUpdate());

        server.setAnswer(version(21, 5, ""));
        // before is taken ahead of the check, so the lastCheck written during the check must be at
        // least this value.
        long before = System.currentTimeMillis();
        assertEquals(0, checker.checkServers(server.getUrl()));
        // The cache file is a JSON array whose element 0 is the version as sent and whose element
        // 1 holds lastCheck.
        JSONArray cache = new JSONArray(new String(Files.readAllBytes(new File(context.getFilesDir(), "verInfo.cfg").toPath())));
        assertEquals(21, cache.getJSONObject(0).getInt("verCode"));
        assertTrue(cache.getJSONObject(1).getLong("lastCheck") >= before);

        // a new checker works from the cache
        checker = new UpdateChecker(context);
        assertTrue(checker.hasUpdate());
        assertTrue(checker.isUrgent());
        assertFalse(checker.isMinuteCheckDue());
        assertFalse(checker.isDailyCheckDue());
        // The same checker sees the rewritten file, so these checks read the cache each time. A
        // lastCheck two minutes old makes only the minute check due; one 25 hours old makes the
        // daily check due too.
        setLastCheck(cache, System.currentTimeMillis() - 2 * 60 * 1000L);
        assertTrue(checker.isMinuteCheckDue());
        assertFalse(checker.isDailyCheckDue());
        setLastCheck(cache, System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertTrue(checker.isDailyCheckDue());

        // the app's own version is no update, and stateUrgent 4 is not urgent
        server.setAnswer(version(20, 4, ""));
        assertEquals(0, checker.checkServers(server.getUrl()));
        assertFalse(checker.hasUpdate());
        assertFalse(checker.isUrgent());

        // without serverList the check time is not read: both checks are due
        server.setAnswer("[{\"verCode\":21,\"verName\":\"2.1\",\"appName\":\"BattGuard\",\"downloadPath\":\"\"}]");
        assertEquals(0, checker.checkServers(server.getUrl()));
        assertTrue(checker.isMinuteCheckDue());
    }

    private void setLastCheck(JSONArray cache, long time) throws Exception {
        cache.getJSONObject(1).put("lastCheck", time);
        Files.write(new File(context.getFilesDir(), "verInfo.cfg").toPath(), cache.toString().getBytes());
    }

    @Test
    public void downloadThroughDefaultServerReportsStartProgressAndFileOr404() throws Exception {
        // Random seeded with 1 gives the same 100000 bytes on every run, and they are compared
        // byte for byte after the download.
        byte[] apk = new byte[100000];
        new Random(1).nextBytes(apk);
        Files.write(new File(root, "BattGuard_2.21_21.apk").toPath(), apk);
        // the app's own server name, which the hosts file maps to 127.0.0.1
        server.stop();
        server = new UpdateServer(80, version(21, 0, "http://www.vendor.example/BattGuard_2.21_21.apk"), root);
        UpdateChecker checker = new UpdateChecker(context);
        assertEquals(0, checker.checkUpdateDefault());

        // Expected sequence: "1" at the start, then "2:n" with n rising strictly and ending at
        // 100, then "3:" followed by the path of the saved file.
        List<String> messages = download(checker.loadInfo(true));
        assertEquals("1", messages.get(0));
        int previous = -1;
        for (String m : messages.subList(1, messages.size() - 1)) {
            assertTrue(m, m.startsWith("2:") && Integer.parseInt(m.substring(2)) > previous);
            previous = Integer.parseInt(m.substring(2));
        }
        assertEquals(100, previous);
        String last = messages.get(messages.size() - 1);
        File saved = new File(last.substring(2));
        assertTrue(last.startsWith("3:"));
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));

        new File(root, "BattGuard_2.21_21.apk").delete();
        // With the file deleted from root, only the start "1" and a failure "4" arrive, and the
        // file saved by the first run no longer exists afterwards.
        assertEquals(Arrays.asList("1", "4"), download(checker.loadInfo(true)));
        assertFalse(saved.exists());
    }

    private List<String> download(VersionInfo info) throws InterruptedException {
        final List<String> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message what 2 carries progress in arg1 and what 3 carries the saved path in
                // obj; any other code is recorded as the bare number.
                messages.add(msg.what == 2 ? "2:" + msg.arg1 : msg.what == 3 ? "3:" + msg.obj : "" + msg.what);
            }
        };
        DownloadThread thread = new DownloadThread(context, handler, 900, info);
        thread.start();
        // join waits for the thread to end, and idle then runs the messages queued on the main
        // looper, so they are in the list before it is returned.
        thread.join();
        assertTrue(thread.isFinished());
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }
}
