/*
 * Runs the data sync against the test transit server and reads the resulting SQLite tables
 * directly through TransportDBHelper. Each test starts from a fresh server. The count, name and
 * revisionDates helpers query the stored tables and the revision table, whose type, hash and date
 * rows show whether a sync rewrote a data set. tearDown clears any failures a test set on the
 * server, so later tests get normal answers.
 */
package com.lanvoza.transport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The data sets a sync stores; one revision row is expected for each table.
     */
    private static final String[] TABLES = {"route", "checkpoint", "route_sequence", "route_checkpoint", "car", "news_entry", "tts_terminals"};

    private Context context;
    private TransitServer server;

    @Before
    public void setUp() {
        server = TestHost.fresh();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.clearFailures();
    }

    @Test
    public void syncStoresTheServersDataAndAnUnchangedSecondSyncRewritesNothing() {
        TestHost.sync(context);
        // The writer's work leaves the main thread at its own priority.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
        TransitData data = server.data();
        assertEquals(data.routes.size(), count("route"));
        assertEquals(data.stops.size(), count("checkpoint"));
        assertEquals(data.cars.size(), count("car"));
        assertEquals(data.news.size(), count("news_entry"));
        assertEquals(data.terminals.size(), count("tts_terminals"));
        assertTrue(count("route_sequence") > 0);
        assertTrue(count("route_checkpoint") > 0);
        assertEquals("25", name("SELECT name FROM route WHERE _id = 1"));
        // Seven tables, so seven revision rows.
        assertEquals(TABLES.length, count("revision"));

        List<String> before = revisionDates();
        // Marks where the second sync's requests begin in the log.
        int served = server.requests().size();
        TestHost.sync(context);
        assertEquals(before, revisionDates());
        for (String line : server.requests().subList(served, server.requests().size())) {
            if (line.startsWith("GET /api/v5/news/") || line.startsWith("GET /api/v6/route/")) {
                // 304 Not Modified means these data sets were not sent again.
                assertTrue(line, line.endsWith(" 304"));
            }
        }
    }

    @Test
    public void twoDataSetsTooLargeForTheIntentAreEachStored() {
        // The fixed seed gives the same bytes on each run; 520000 bytes encode to 693336 Base64
        // characters, 4 for each group of 3 bytes.
        byte[] noise = new byte[520000];
        new Random(1).nextBytes(noise);
        String text = Base64.getEncoder().encodeToString(noise);
        TransitData.Terminal terminal = new TransitData.Terminal(99, text, "ул. Новая", null, true, 57.1, 65.5);
        TransitData.Stop stop = new TransitData.Stop(999, "Новая", text, 57.1, 65.5);
        // The server data is changed under its own lock, and so is the undo in finally.
        synchronized (server.data()) {
            server.data().terminals.add(terminal);
            server.data().stops.add(stop);
        }
        try {
            TestHost.sync(context);
            assertEquals(server.data().terminals.size(), count("tts_terminals"));
            assertEquals(server.data().stops.size(), count("checkpoint"));
        } finally {
            synchronized (server.data()) {
                server.data().terminals.remove(terminal);
                server.data().stops.remove(stop);
            }
        }
    }

    @Test
    public void aFailingOrUnreachableServerLeavesTheStoredDataAsItWas() {
        TestHost.sync(context);
        List<String> before = revisionDates();
        int routes = count("route");

        // A new revision gives the sync a reason to fetch again, but every listed data path then
        // answers with status 500.
        server.bumpRevision();
        for (String path : new String[]{"/api/v5/news/", "/api/v5/terminals/", "/api/v5/checkpoint/", "/api/v6/sequence/",
                "/api/v6/route/", "/api/v5/routecheckpoint/", "/api/v5/car/"}) {
            server.fail(path, 500);
        }
        TestHost.sync(context);
        assertEquals(before, revisionDates());
        assertEquals(routes, count("route"));

        // Port 1 on the loopback address, where the sync reaches no server.
        System.setProperty("transport.server", "http://127.0.0.1:1");
        TestHost.sync(context);
        assertEquals(before, revisionDates());
        assertEquals(routes, count("route"));
    }

    private SQLiteDatabase db() {
        return TransportDBHelper.getInstance(context).getReadableDatabase();
    }

    private int count(String table) {
        // The table name is pasted into the SQL, so callers pass only fixed names; count(*) always
        // yields one row, so moveToFirst is enough.
        try (Cursor cursor = db().rawQuery("SELECT count(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private String name(String sql) {
        try (Cursor cursor = db().rawQuery(sql, null)) {
            cursor.moveToFirst();
            // Returns the first column of the first row.
            return cursor.getString(0);
        }
    }

    private List<String> revisionDates() {
        List<String> dates = new ArrayList<>();
        // Ordered by type so two snapshots compare equal whatever order the rows were written in.
        try (Cursor cursor = db().rawQuery("SELECT type, hash, date FROM revision ORDER BY type", null)) {
            while (cursor.moveToNext()) {
                // One string per row joining type, hash and date, so any change to a revision
                // shows in the list.
                dates.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return dates;
    }
}
