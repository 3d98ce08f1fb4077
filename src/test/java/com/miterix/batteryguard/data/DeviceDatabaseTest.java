/*
 * Exercises the device and log Room databases under Robolectric. setUp clears each database's
 * cached instance by reflection, so getInstance opens the file afresh. Device DAO work runs on one
 * worker thread through onWorker, and rows are rendered as strings by describe for one list
 * comparison. The first test mixes confirm-style upserts, raw inserts and a bare update and then
 * checks the listed order. The second test writes to both files, closes them, clears the instances
 * and reads the rows back.
 */
package com.miterix.batteryguard.data;

import android.content.Context;

import com.miterix.batteryguard.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The device records and both databases' files, on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // The device database keeps Room's rule against queries on the main thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // Clearing the cached instances makes the next getInstance build a new database object;
        // the second test calls this again mid-test to force a reopen of files it has just closed.
        TestSupport.setStatic(BleDeviceDatabase.class, "instance", null);
        TestSupport.setStatic(LogDatabase.class, "instance", null);
    }

    @After
    public void tearDown() {
        // JUnit builds a new test object per method, so each test owns this executor and must stop
        // its thread here.
        worker.shutdownNow();
    }

    private <T> T onWorker(Callable<T> work) throws Exception {
        // get blocks until the task ends and rethrows its failure wrapped in ExecutionException,
        // so an assertion failing on the worker still fails the test.
        return worker.submit(work).get();
    }

    private static List<String> describe(List<BleDevice> devices) {
        List<String> result = new ArrayList<>();
        for (BleDevice d : devices) {
            // Renders a row as "id address name type time", with null for an unset lastConnect,
            // e.g. "3 00:11:22:33:44:03 Batt-C null null".
            result.add(d.getRecordId() + " " + d.getDeviceAddr() + " " + d.getDeviceName() + " " + d.getType()
                    + " " + (d.getLastConnect() == null ? null : d.getLastConnect().getTime()));
        }
        return result;
    }

    // A confirmed switch as the BLE service stores it: found by address and updated, else inserted.
    private static void confirm(BleDeviceDao dao, String address, String name, long when) {
        BleDevice record = dao.findByAddress(address);
        if (record == null) {
            record = new BleDevice();
            record.setDeviceAddr(address);
            record.setDeviceName(name);
        }
        record.setType(1);
        record.setLastConnect(new Date(when));
        // A record found by address already carries its id and is updated, for which exactly one
        // changed row is required; a new record has a null id and is inserted.
        if (record.getRecordId() != null) {
            assertEquals(1, dao.update(record));
        } else {
            dao.insert(record);
        }
    }

    @Test
    public void storesConfirmedSwitchesAndListsTheNewestConnectionFirst() throws Exception {
        List<String> devices = onWorker(() -> {
            BleDeviceDao dao = BleDeviceDatabase.getInstance(context).deviceDao();
            confirm(dao, "00:11:22:33:44:01", "Batt-A", 1700000000123L);
            confirm(dao, "00:11:22:33:44:02", "Batt-B", 1700000500456L);
            dao.insert(new BleDevice("00:11:22:33:44:03", "Batt-C"));
            // The address is known, so the existing row is updated and keeps "Batt-A": the name is
            // only set on new records.
            confirm(dao, "00:11:22:33:44:01", "renamed", 1700000900789L);
            // An update without an id changes nothing; an insert of a known address replaces its row.
            assertEquals(0, dao.update(new BleDevice("00:11:22:33:44:02", "Batt-X")));
            BleDevice again = new BleDevice("00:11:22:33:44:02", "Batt-B2");
            again.setLastConnect(new Date(1700000500456L));
            // Rows 1 to 3 exist, so replacing the row for address 02 yields id 4 rather than
            // reusing 2. The replacement never had setType called, and the expected list shows its
            // type as null.
            assertEquals(4, dao.insert(again));
            assertNull(dao.findByAddress("00:11:22:33:44:09"));
            return describe(dao.getAll());
        });
        // The rows with connect times 900789 and 500456 come first, newest first, and the row
        // without a time comes last.
        assertEquals(Arrays.asList("1 00:11:22:33:44:01 Batt-A 1 1700000900789",
                "4 00:11:22:33:44:02 Batt-B2 null 1700000500456",
                "3 00:11:22:33:44:03 Batt-C null null"), devices);
    }

    @Test
    public void aSecondOpenOfEachFilePassesRoomsIdentityCheck() throws Exception {
        // The log DAO is called on the test thread, while device DAO calls go through onWorker.
        LogDatabase.getInstance(context).getLogDao().insert(new LogBatteryInfo(2, 64, 300, 4000, 1700000000000L));
        onWorker(() -> BleDeviceDatabase.getInstance(context).deviceDao()
                .insert(new BleDevice("00:11:22:33:44:05", "Batt-E")));
        LogDatabase.getInstance(context).close();
        BleDeviceDatabase.getInstance(context).close();
        // With both files closed and the instances cleared, the reads below can only succeed if
        // the rows persisted in the files.
        setUp();
        assertEquals(64, LogDatabase.getInstance(context).getLogDao().getLatestBatteryInfo().getPercent());
        assertEquals("Batt-E", onWorker(() -> BleDeviceDatabase.getInstance(context).deviceDao()
                .findByAddress("00:11:22:33:44:05").getDeviceName()));
    }
}
