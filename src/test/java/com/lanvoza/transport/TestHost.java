package com.lanvoza.transport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.lanvoza.transport.stub.StartApp;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.tasks.UpdateTask;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

/**
 * The host's part in tests: the stand-in server, the app's singletons made anew for each test (a
 * test is a fresh install), the sync as the app runs it and the services it starts.
 */
public final class TestHost {
    private static TransitServer server;

    private TestHost() { }

    /**
     * Each test is a fresh install: forgets the app's singletons (they would keep the last test's
     * database and session), starts the stand-in once per JVM and points the app at it, clears its
     * failures, sets the app's and the stand-in's clocks back to the real time, and stops
     * recording crashes.
     */
    public static TransitServer fresh() {
        // Names are relative to com.lanvoza.transport; a renamed class or field fails every test
        // through setStatic.
        for (String cls : new String[]{"data.TransportDBHelper", "data.UserDataDBHelper", "util.MapDownloader"}) {
            setStatic(cls, "instance", null);
        }
        setStatic("util.Device", "currentDevice", null);
        setStatic("preferences.NonUserSettings", "preferences", null);
        setStatic("preferences.NonUserSettings", "preferencesEdit", null);
        setStatic("cipher.RegistrationController", "client", null);
        setStatic("cipher.RegistrationController", "cookieHandler", null);
        setStatic("cipher.CipherUtils", "iv", null);
        // Kept static across tests, so any test that changes its data must put it back.
        if (server == null) {
            server = TransitServer.start(0);
        }
        server.clearFailures();
        System.setProperty("transport.server", server.origin());
        // Null restores the default handling, ending any recording that crashes() began in an
        // earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The Joda clock is reset before AppConstants.setDate, which takes DateTime.now().
        DateTimeUtils.setCurrentMillisSystem();
        server.setClock(Clock.systemDefaultZone());
        AppConstants.setDate(DateTime.now());
        return server;
    }

    /** The app and the stand-in both at this time of today. */
    public static void at(int hour, int minute) {
        ZonedDateTime time = LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault());
        // Example: at(23, 50) fixes both clocks at 23:50 today in the default zone.
        DateTimeUtils.setCurrentMillisFixed(time.toInstant().toEpochMilli());
        server.setClock(Clock.fixed(time.toInstant(), ZoneId.systemDefault()));
        // Read after the fixed millis are set, so the app's date is that time too.
        AppConstants.setDate(DateTime.now());
    }

    /**
     * From now on, what the app's threads leave uncaught: on a phone each of these ends the app.
     */
    public static List<Throwable> crashes() {
        // Copy-on-write list: crashing threads add to it while the test thread reads.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /** Runs the data sync as MainActivity starts it and the services it asks for, and waits for the writes. */
    public static void sync(Context context) {
        final UpdateTask task = new UpdateTask(context) { };
        task.execute();
        // AsyncTask reaches FINISHED only after its result is posted to the main looper, which
        // await keeps idling.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        try {
            StartApp.runServices();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the background tasks started so far have ended and handed their results on. */
    public static void awaitTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        // execute uses the serial executor, so this empty task finishes only after all tasks
        // queued before it.
        await(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short sleep lets background threads run between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(String cls, String name, Object value) {
        try {
            Field field = Class.forName("com.lanvoza.transport." + cls).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
