/*
 * Exercises the logging helpers. Logger formats varargs, turns arrays into bracketed lists and
 * passes the level and text to a registered listener. MultiValueMap keeps distinct values per key
 * and removes a value from all keys. WorkerHandler handles messages on a thread of its own.
 * tearDown clears the static listener so later tests do not report to it.
 */
package com.miterix.log;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @After
    public void tearDown() {
        Logger.setListener(null);
    }

    @Test
    public void formatsArraysAndTellsTheListener() {
        final List<String> heard = new ArrayList<>();
        // The listener receives each message prefixed with "[thread id] ", and the filter uses
        // that prefix to keep only this thread's lines.
        final String thread = "[" + Thread.currentThread().getId() + "] ";
        Logger.setListener(new Logger.LogListener() {
            @Override
            public void onLog(int level, String tag, String msg) {
                // the application's push registration logs from its own thread
                if (msg.startsWith(thread)) heard.add(level + " " + msg);
            }
        });
        Logger.logError("devices %s of %d", new String[]{"a", "b"}, 2);
        Logger.logDebug("empty %s", (Object) new String[0]);
        // logException does not reach the listener, so exactly two lines are heard.
        Logger.logException(new IllegalStateException("not for the listener"));
        assertEquals(2, heard.size());
        assertEquals(Log.ERROR + " " + thread + "devices [a, b] of 2", heard.get(0));
        assertEquals(Log.DEBUG + " " + thread + "empty []", heard.get(1));
        assertTrue(ExceptionUtils.describe(new IllegalStateException("boom")).contains("boom"));
    }

    @Test
    public void multiValueMapKeepsOneOfEachValue() {
        MultiValueMap<Integer, String> map = new MultiValueMap<>();
        map.put(1, "a");
        // Putting the same value under a key twice stores it once.
        map.put(1, "a");
        map.put(2, "a");
        map.put(2, "b");
        assertEquals(1, map.get(1).size());
        // Removing by value clears it from every key and leaves key 1 with an empty collection
        // rather than null.
        map.remove("a");
        assertTrue(map.get(1).isEmpty());
        assertEquals("[b]", map.get(2).toString());
        // toHex writes each byte as two hex digits, 10 as 0A and -1 as FF; the upper-casing keeps
        // the check independent of the letter case it uses.
        assertEquals("0AFF", ByteUtils.toHex(new byte[]{10, -1}).toUpperCase());
    }

    @Test
    public void workerRunsMessagesOnItsOwnThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Thread[] ran = new Thread[1];
        final int[] got = new int[3];
        WorkerHandler worker = new WorkerHandler(true) {
            @Override
            public boolean processMessage(Message msg) {
                ran[0] = Thread.currentThread();
                got[0] = msg.what;
                got[1] = msg.arg1;
                got[2] = msg.arg2;
                done.countDown();
                return true;
            }
        };
        worker.start();
        worker.obtainMessage(7, 1, 2).sendToTarget();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The message was handled on a thread other than the main looper's, and stop returns true
        // for a started worker.
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
        assertEquals("7 1 2", got[0] + " " + got[1] + " " + got[2]);
        assertTrue(worker.stop());
    }
}
