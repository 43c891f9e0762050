/*
 * Drives MainActivity under Robolectric against the server returned by TestHost.fresh(), checking
 * that the feed's headers, favourites, times, news, nearby stops and traffic-light outages follow
 * the server's data, the app's settings, the clock and the location permission. Each test first
 * prepares state, such as synced data, saved favourites, preferences, a fixed time or an older
 * database. It then calls StartApp.takeTasks(), builds the activity, and waits through
 * StartApp.host or settle until the adapter's list holds what it asserts. The helpers read that
 * list by type, find the views bound to it and feed touch gestures to the RecyclerView.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TrafficLightShutdown;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.models.meta.Header;
import com.lanvoza.transport.models.meta.ShutdownDate;
import com.lanvoza.transport.stub.Json;
import com.lanvoza.transport.stub.StartApp;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.util.User;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context from Robolectric, used to sync data, save favourites, open the
     * database, edit default preferences and reach system services.
     */
    private Application app;
    /**
     * Taken from TestHost.fresh() before each test; data() gives the expected routes, stops, news
     * and outages, fail() swaps an endpoint's answer, and requests() lists the calls received.
     */
    private TransitServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
    }

    @Test
    public void startSyncsAndShowsTheFeedBuiltFromTheServersData() throws Exception {
        StartApp.takeTasks();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The sync flag and the rows below are checked only once the first news row has appeared;
        // assertTrue fails if StartApp.host gives up at its 30000 limit first.
        assertTrue(StartApp.host(() -> !rows(activity, NewsEntry.class).isEmpty(), 30000));
        assertTrue(User.getCurrentUser().isDataUpdated(app));
        // With no preference changed, these five titles appear in this order; the outage section
        // joins only once show_shutdowns is set, as the section-switch test shows.
        assertEquals(Arrays.asList("Избранное", "Карты", "Рядом", "Новости", "Контакты"), headers(activity));
        // With no favourite saved, position 1 holds an EmptyObject placeholder instead of
        // favourite rows.
        assertTrue(activity.getAdapter().getList().get(1) instanceof EmptyObject);
        assertEquals(server.data().news.get(0).title, rows(activity, NewsEntry.class).get(0).getTitle());
        // At most five news rows are shown: with 8 news items on the server the feed has 5 rows,
        // with 3 it has all 3.
        assertEquals(Math.min(server.data().news.size(), 5), rows(activity, NewsEntry.class).size());
    }

    @Test
    public void aFavouriteOpensMovesWithItsOrderKeptAndComesBackAfterSwipeUndo() throws Exception {
        TestHost.at(12, 0);
        TestHost.sync(app);
        TransitData.Route route = server.data().routes.get(0);
        // Saves the first three forward stops of the first route as favourites, in stop order 0,
        // 1, 2; stops(route, ...) builds the expected id lists from the same indexes.
        for (int i = 0; i < 3; i++) {
            new Favorite(new SimpleRouteCheckpoint(route.id, route.forward.stops.get(i).id), app).save(app);
        }
        StartApp.takeTasks();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The favourites' next planned and predicted times come from the server.
        assertTrue(StartApp.host(() -> !rows(activity, ScheduleTime.class).isEmpty() && !rows(activity, PredictionTime.class).isEmpty(), 30000));

        // Folded, the favourites show without their times.
        header(activity, "Избранное").findViewById(R.id.button1).performClick();
        // The fold changes the list only after the next layout, so rows are counted once the host
        // has settled.
        settle(activity);
        assertEquals(0, rows(activity, ScheduleTime.class).size());
        assertEquals(stops(route, 0, 1, 2), favoriteStops(activity));

        row(activity, 0).performClick();
        // getNextStartedActivity removes the intent it returns, so later checks see only
        // activities started afterwards.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteCheckpointActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(route.forward.stops.get(0).id, opened.getIntExtra("checkpoint", 0));

        View first = row(activity, 0);
        // Holds 600 and drags down one and a half rows: with rows 100 px high the finger ends 150
        // px below the first row's centre, past the second row's centre, so the first two
        // favourites are expected to swap to 1, 0, 2.
        drag(activity, first, 0, first.getHeight() * 1.5f, 600);
        assertTrue(StartApp.host(() -> favoriteStops(activity).equals(stops(route, 1, 0, 2)), 10000));
        // A second activity built from scratch reads the favourites again, so the new order must
        // outlive the first activity and its adapter.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(again);
        assertEquals(stops(route, 1, 0, 2), favoriteStops(again));

        View middle = row(again, 1);
        // Swiping the middle row right by its full width, with no hold, removes it: of 1, 0, 2
        // that is stop 0, leaving 1, 2.
        drag(again, middle, middle.getWidth(), 0, 0);
        assertTrue(StartApp.host(() -> favoriteStops(again).equals(stops(route, 1, 2)), 10000));
        // find searches the whole window for the undo text; after the click, stop 0 is back in its
        // middle place.
        find(again.getWindow().getDecorView(), "Отмена").performClick();
        assertEquals(stops(route, 1, 0, 2), favoriteStops(again));
    }

    @Test
    public void favouritesOfAVersion6DatabaseOutliveTheUpgradeWhenAPairIsStoredUnderBothTypes() throws Exception {
        TestHost.sync(app);
        TransitData.Route route = server.data().routes.get(0);
        // The tables as version 6 left them: favourites with stop order and direction, outages without their light.
        SQLiteDatabase db = TransportDBHelper.getInstance(app).getWritableDatabase();
        // The recreated table's UNIQUE key includes object_type, so the same route and stop can be
        // stored twice, once per type, as the first two inserts do.
        db.execSQL("DROP TABLE favorites");
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, route_id INTEGER, checkpoint_id INTEGER, "
                + "\"order\" INTEGER, \"primary\" INTEGER, forward INTEGER, object_type TEXT, favorite_order INTEGER, "
                + "UNIQUE(route_id, checkpoint_id, forward, \"primary\", \"order\", object_type))");
        String insert = "INSERT INTO favorites (route_id, checkpoint_id, object_type, favorite_order) VALUES (?, ?, ?, ?)";
        // The first two rows share the route and its first stop under two types, with
        // favorite_order 1 and 2; the third is the second stop, with order 3, so the expected feed
        // is stop 0 once, then stop 1.
        db.execSQL(insert, new Object[]{route.id, stops(route, 0).get(0), "ROUTE_CHECKPOINT", 1});
        db.execSQL(insert, new Object[]{route.id, stops(route, 0).get(0), "SIMPLE_ROUTE_CHECKPOINT", 2});
        db.execSQL(insert, new Object[]{route.id, stops(route, 1).get(0), "ROUTE_CHECKPOINT", 3});
        db.execSQL("ALTER TABLE traffic_light_shutdowns DROP COLUMN traffic_light_id");
        // The file is marked as version 6 and the helper is closed, so the next open, made by the
        // activity below, starts from that version.
        db.setVersion(6);
        TransportDBHelper.getInstance(app).close();

        TestHost.fresh();
        StartApp.takeTasks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        assertEquals(stops(route, 0, 1), favoriteStops(activity));
    }

    @Test
    public void aFavouritesPredictionWithoutItsTimeLeavesTheFeedRunning() throws Exception {
        TestHost.at(12, 0);
        TestHost.sync(app);
        TransitData.Route route = server.data().routes.get(0);
        int stop = route.forward.stops.get(0).id;
        new Favorite(new SimpleRouteCheckpoint(route.id, stop), app).save(app);
        // The only prediction entry matches the saved favourite's stop and route but has a null
        // "prediction" value.
        server.fail("/api/v5/prediction/", call -> TransitServer.Reply.json(Json.obj("objects", List.of(Json.obj("checkpoint_id", stop, "route_id", route.id,
                "order", List.of(Json.obj("car_id", 1, "prediction", null, "checkpoints_to_current", 2, "distance", 900)))))));
        // Taken before the activity starts; at the end the list must be empty.
        List<Throwable> crashes = TestHost.crashes();
        StartApp.takeTasks();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(StartApp.host(() -> !rows(activity, ScheduleTime.class).isEmpty(), 30000));
        settle(activity);
        // Confirms the prediction endpoint was really called, so an empty crash list does not come
        // from it being skipped.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v5/prediction/")));
        assertEquals(List.of(), crashes);
    }

    @Test
    public void eachSectionFollowsItsSwitchAndAnOutageOpensItsPage() throws Exception {
        TestHost.at(8, 0);
        TestHost.sync(app);
        // News and cards are switched off before the activity opens, so neither header appears;
        // commit() writes at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_news", false).putBoolean("show_cards", false).commit();
        StartApp.takeTasks();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        settle(activity);

        // Switched on in the settings, the outages load when the feed comes back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_shutdowns", true).commit();
        // Pausing and resuming lets the activity pick up the changed preference; the outages are
        // expected only after that.
        controller.pause().resume();
        assertTrue(StartApp.host(() -> rows(activity, TrafficLightShutdown.class).size() == server.data().outages.size(), 30000));
        assertEquals(Arrays.asList("Избранное", "Рядом", "Отключения светофоров", "Контакты"), headers(activity));

        settle(activity);
        RecyclerView list = activity.findViewById(R.id.list);
        List<Object> feed = activity.getAdapter().getList();
        // Walks back from the end of the list to the last outage row.
        int position = feed.size() - 1;
        while (!(feed.get(position) instanceof TrafficLightShutdown)) position--;
        // Scrolled into view first, since findViewHolderForAdapterPosition gives no holder for a
        // position that is not laid out.
        list.scrollToPosition(position);
        settle(activity);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(((TrafficLightShutdown) feed.get(position)).url(), page.getDataString());

        // A month on, with room for as many as the server sends: the newest are shown, not last month's.
        DateTime later = DateTime.now().plusMonths(1);
        // Joda's clock on the app side and the server's java.time clock are fixed to the same
        // instant, so both agree on which day it is.
        DateTimeUtils.setCurrentMillisFixed(later.getMillis());
        server.setClock(Clock.fixed(Instant.ofEpochMilli(later.getMillis()), ZoneId.systemDefault()));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("trafficlight_quantity", String.valueOf(server.data().outages.size())).commit();
        controller.pause().resume();
        DateTime day = later.withTimeAtStartOfDay();
        // Every shown outage must start at or after midnight of the new day; one left from the
        // month before would make noneMatch false.
        assertTrue(StartApp.host(() -> rows(activity, TrafficLightShutdown.class).stream().noneMatch(s -> s.start.isBefore(day)), 10000));

        // In a city five hours east of Greenwich, an outage in the small hours stands under its own day.
        DateTimeZone zone = DateTimeZone.getDefault();
        // The night outage runs from 02:00 to 04:00; at UTC+5, 02:00 is 21:00 UTC on the day
        // before, so a date taken from UTC would file it under the wrong day.
        TransitData.Outage night = new TransitData.Outage(9, 40, "Светофор ул. Широтная – ул. Энергетиков", "Плановые работы", 1, LocalTime.of(2, 0), LocalTime.of(4, 0));
        // The default zone and the added outage outlive this test, so the finally block restores
        // both even when an assertion fails.
        try {
            DateTimeZone.setDefault(DateTimeZone.forOffsetHours(5));
            server.setClock(Clock.fixed(Instant.ofEpochMilli(later.getMillis()), ZoneOffset.ofHours(5)));
            // The outage list is changed under server.data()'s lock, here and in the finally
            // block, so these edits do not interleave with other code that synchronizes on that
            // object.
            synchronized (server.data()) {
                server.data().outages.add(night);
            }
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("trafficlight_quantity", "10").commit();
            controller.pause().resume();
            // Formatted in the default zone, now UTC+5, so this is the calendar day after later as
            // seen there.
            String tomorrow = new DateTime(later.getMillis()).plusDays(1).toString("dd.MM.yyyy");
            assertTrue(StartApp.host(() -> {
                List<Object> rows = activity.getAdapter().getList();
                // Finds the night outage by id, then walks up to the nearest ShutdownDate above
                // it; while the outage is not shown, indexOf gives -1, the loop is skipped and at
                // > 0 returns false, so the wait goes on.
                int at = rows.indexOf(rows(activity, TrafficLightShutdown.class).stream().filter(s -> s.id / 100000 == 9).findFirst().orElse(null));
                while (at > 0 && !(rows.get(at) instanceof ShutdownDate)) at--;
                return at > 0 && ((ShutdownDate) rows.get(at)).getDate().equals(tomorrow);
            }, 10000));
        } finally {
            DateTimeZone.setDefault(zone);
            synchronized (server.data()) {
                server.data().outages.remove(night);
            }
        }
    }

    @Test
    public void nearbyStopsShowForTheDeviceLocationAndNoneWithoutThePermission() throws Exception {
        TestHost.sync(app);
        TransitData.Stop stop = server.data().stops.get(3);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(stop.lat);
        location.setLongitude(stop.lon);
        // The last known GPS position is set exactly on the fourth stop, so that stop is expected
        // first among the nearby rows.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        StartApp.takeTasks();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, rows(activity, Checkpoint.class).size());

        // Granting in the shadow alone does not notify the activity, so the result is passed to
        // onRequestPermissionsResult with the same request code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(StartApp.host(() -> !rows(activity, Checkpoint.class).isEmpty(), 30000));
        assertEquals(stop.id, rows(activity, Checkpoint.class).get(0).getID());
    }

    /** The host runs until the app's work is done and the list is laid out. */
    private static void settle(MainActivity activity) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.list);
        // Also waits until no layout is pending and no animation is running, so view holders
        // looked up right afterwards match the current list.
        assertTrue(StartApp.host(() -> !StartApp.busy() && !list.isLayoutRequested() && !list.isAnimating(), 10000));
    }

    private static <T> List<T> rows(MainActivity activity, Class<T> type) {
        List<T> rows = new ArrayList<>();
        for (Object row : activity.getAdapter().getList()) {
            // isInstance keeps list order and counts subclasses too.
            if (type.isInstance(row)) rows.add(type.cast(row));
        }
        return rows;
    }

    private static List<String> headers(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Header header : rows(activity, Header.class)) {
            titles.add(header.getTitle());
        }
        return titles;
    }

    private static List<Integer> stops(TransitData.Route route, int... indexes) {
        // stops(route, 1, 0, 2) gives the ids of the second, first and third forward stops, in
        // that order.
        List<Integer> ids = new ArrayList<>();
        for (int index : indexes) {
            ids.add(route.forward.stops.get(index).id);
        }
        return ids;
    }

    private static List<Integer> favoriteStops(MainActivity activity) {
        List<Integer> ids = new ArrayList<>();
        for (Favorite favorite : rows(activity, Favorite.class)) {
            ids.add(favorite.getCheckpointID());
        }
        return ids;
    }

    /** The view of the n-th favourite on screen. */
    private static View row(MainActivity activity, int n) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<Object> feed = activity.getAdapter().getList();
        for (int i = 0; i < feed.size(); i++) {
            // n-- counts down only on Favorite rows, so n = 1 returns the second favourite; that
            // row must be laid out to have a holder.
            if (feed.get(i) instanceof Favorite && n-- == 0) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no such favourite");
    }

    private static View header(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.list);
        List<Object> feed = activity.getAdapter().getList();
        for (int i = 0; i < feed.size(); i++) {
            if (feed.get(i) instanceof Header && ((Header) feed.get(i)).getTitle().equals(title)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no such header");
    }

    private static View find(View view, String text) {
        // Depth-first from view; contentEquals accepts any CharSequence, so styled text matches
        // too; returns null when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger put on the row, held there, moved by (dx, dy) in steps and lifted. */
    private static void drag(MainActivity activity, View row, float dx, float dy, long hold) throws Exception {
        RecyclerView list = activity.findViewById(R.id.list);
        // Starts at the row's centre; getX and getY are relative to the parent, which is the list
        // that receives the events.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        // Every event keeps this down time; later event times follow SystemClock.uptimeMillis,
        // which idleFor on the main looper moves forward.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding before moving lets a long press take hold; with hold 0 the gesture is a plain
        // swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        // Ten moves, 16 apart, each one tenth of the way: with dy 150 the finger sits at +15, +30,
        // and so on up to +150.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
