/*
 * Robolectric tests for RouteCheckpointActivity, opened by a route id, a stop id or both, against
 * a stub TransitServer whose clock is fixed. The expected car positions are worked out from the
 * server's own trip data by running, then compared with the markers the activity keeps in its
 * SparseArray. Each opened controller is recorded so tearDown pauses, stops and destroys it, waits
 * for background tasks and clears any failures a test injected. Every wait goes through await,
 * which advances the main looper 100 ms before each check.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RouteCheckpointActivityTest {

    /**
     * Today's date at 12:03, fixed when the class loads; running looks up trips for this same
     * date, so the server data and the expectations agree.
     */
    private static final LocalDateTime NOON = LocalDate.now().atTime(12, 3);
    /**
     * Request log entries read as method, path and status (compare "POST /user/v5/auth/ 403"), so
     * this prefix counts only car polls.
     */
    private static final String CARS = "GET /api/cars_v5/";

    private Application app;
    private TransitServer server;
    private TransitData.Route route;
    /**
     * Controllers still to be torn down; a test that removes one from this list takes over its
     * lifecycle itself.
     */
    private final List<ActivityController<RouteCheckpointActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
        // The clock is fixed before the sync and before any activity opens.
        setTime(NOON);
        TestHost.sync(app);
        route = server.data().route(1);
    }

    @After
    public void tearDown() {
        // Lifecycle calls go in Android order: pause, then stop, then destroy.
        for (ActivityController<RouteCheckpointActivity> controller : opened) controller.pause().stop().destroy();
        // A poll still under way would finish in the next test: wait for it.
        TestHost.awaitTasks();
        // Failures injected with server.fail would otherwise carry over into the next test.
        server.clearFailures();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void routeMapDrawsTheRouteAndMovesItsVehiclesOnEachPollUntilPaused() throws InterruptedException {
        RouteCheckpointActivity activity = open(new Intent(app, RouteCheckpointActivity.class).putExtra("route", route.id));
        GoogleMap map = activity.getMap();

        // The route is expected as two polylines; each forward stop must have a marker titled with
        // its name and lie inside the initial visible region.
        assertEquals(2, map.getPolylines().size());
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        for (TransitData.Stop stop : route.forward.stops) {
            assertNotNull(stop.name, marker(map, stop.name));
            assertTrue(stop.name, view.contains(new LatLng(stop.lat, stop.lon)));
        }

        Map<Integer, double[]> first = running(NOON);
        // With no car running at 12:03 the vehicle checks below would pass vacuously.
        assertFalse(first.isEmpty());
        await(() -> activity.getMarkMarkerHashMap().size() == first.size());
        assertVehicles(activity, first, NOON);
        // At density 1.5 a vehicle's 23 × 25 dp icon takes 35 × 38 px.
        Bitmap icon = activity.getMarkMarkerHashMap().valueAt(0).getIcon().getBitmap();
        assertEquals(35, icon.getWidth());
        assertEquals(38, icon.getHeight());

        // The next poll, 8 s on, moves and turns them to where the cars are then.
        LocalDateTime later = NOON.plusSeconds(40);
        setTime(later);
        // Expected positions 40 s later, e.g. a snippet time of 12:03:40.
        Map<Integer, double[]> second = running(later);
        int car = 0;
        // Picks a car running at both times; if none is shared, car stays 0, both lookups give
        // null, Arrays.equals(null, null) is true and the assertion fails.
        for (int id : second.keySet()) if (first.containsKey(id)) car = id;
        assertFalse(Arrays.equals(first.get(car), second.get(car)));
        // The Marker reference is taken before the poll, so the test requires the same marker to
        // be updated in place rather than replaced.
        Marker moving = activity.getMarkMarkerHashMap().get(car);
        await(() -> moving.getSnippet().endsWith(time(later)));
        // Two more seconds on the looper let the marker's move settle before positions are
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertVehicles(activity, second, later);

        // Paused, the map asks no more.
        ActivityController<RouteCheckpointActivity> controller = opened.remove(0);
        controller.pause();
        int polls = polls();
        // Real time passes here; the number of car requests before and after must be equal.
        Thread.sleep(9000);
        assertEquals(polls, polls());
        controller.stop().destroy();
    }

    @Test
    public void refusedAuthShowsTheErrorAndTheMapRetries() {
        // Every auth request is answered with 403 until the failure is cleared.
        server.fail("/user/v5/auth/", 403);
        RouteCheckpointActivity activity = open(new Intent(app, RouteCheckpointActivity.class).putExtra("route", route.id));

        await(() -> activity.getError().isShown());
        assertEquals(0, activity.getMarkMarkerHashMap().size());
        assertTrue(server.requests().contains("POST /user/v5/auth/ 403"));

        server.clearFailures();
        // Once auth succeeds, the retry must fill the markers and hide the error.
        await(() -> activity.getMarkMarkerHashMap().size() == running(NOON).size() && !activity.getError().isShown());
        assertVehicles(activity, running(NOON), NOON);
    }

    @Test
    public void stopAloneOrOnItsRouteIsCentredAndDrawnOnce() {
        TransitData.Stop stop = server.data().stop(104);
        LatLng at = new LatLng(stop.lat, stop.lon);

        // Only a checkpoint extra: one marker at the stop, no route lines, camera centred at zoom
        // 16.
        GoogleMap alone = open(new Intent(app, RouteCheckpointActivity.class).putExtra("checkpoint", stop.id)).getMap();
        assertEquals(1, alone.getMarkers().size());
        assertEquals(at, alone.getMarkers().get(0).getPosition());
        assertEquals(0, alone.getPolylines().size());
        assertEquals(at, alone.getCameraPosition().target);
        assertEquals(16, alone.getCameraPosition().zoom, 0);

        // As the widget sends it: boxed ids, both.
        Intent both = new Intent(app, RouteCheckpointActivity.class)
                .putExtra("route", (java.io.Serializable) Integer.valueOf(route.id))
                .putExtra("checkpoint", (java.io.Serializable) Integer.valueOf(stop.id));
        GoogleMap onRoute = open(both).getMap();
        assertEquals(2, onRoute.getPolylines().size());
        int drawn = 0;
        for (Marker marker : onRoute.getMarkers()) if (stop.name.equals(marker.getTitle())) drawn++;
        // The stop belongs to the route too, yet exactly one marker carries its name.
        assertEquals(1, drawn);
        assertEquals(at, onRoute.getCameraPosition().target);
        assertEquals(16, onRoute.getCameraPosition().zoom, 0);
    }

    private RouteCheckpointActivity open(Intent intent) {
        // setup() runs create, start and resume; the map arrives asynchronously, hence the wait.
        ActivityController<RouteCheckpointActivity> controller = Robolectric.buildActivity(RouteCheckpointActivity.class, intent).setup();
        opened.add(controller);
        RouteCheckpointActivity activity = controller.get();
        await(() -> activity.getMap() != null);
        return activity;
    }

    private void setTime(LocalDateTime time) {
        // Uses the system zone, the same zone LocalDateTime values are read in, so a local 12:03
        // maps to the instant the server sees.
        server.setClock(Clock.fixed(time.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
    }

    /** Where the server has the route's cars at a time: car id to {lat, lon, heading}. */
    private Map<Integer, double[]> running(LocalDateTime now) {
        // A trip counts when start <= now <= end, both ends inclusive; a car on two such trips
        // keeps the position of the last one listed.
        Map<Integer, double[]> cars = new HashMap<>();
        for (TransitData.Trip trip : server.data().trips(route, now.toLocalDate()))
            if (!trip.start.isAfter(now) && !trip.end().isBefore(now))
                cars.put(trip.car.id, trip.direction.pointAt(trip.position(now)));
        return cars;
    }

    /**
     * Position must match within 1e-6 degrees and rotation within 0.06; the title is the rounded
     * speed and the car number, e.g. a speed of 24.6 gives "25 км./ч. - " followed by the number.
     */
    private void assertVehicles(RouteCheckpointActivity activity, Map<Integer, double[]> cars, LocalDateTime now) {
        SparseArray<Marker> markers = activity.getMarkMarkerHashMap();
        for (Map.Entry<Integer, double[]> car : cars.entrySet()) {
            Marker marker = markers.get(car.getKey());
            assertNotNull("car " + car.getKey(), marker);
            assertEquals(car.getValue()[0], marker.getPosition().latitude, 1e-6);
            assertEquals(car.getValue()[1], marker.getPosition().longitude, 1e-6);
            assertEquals(car.getValue()[2], marker.getRotation(), 0.06);
            assertEquals(Math.round(route.speedKmh) + " км./ч. - " + server.data().car(car.getKey()).number, marker.getTitle());
            assertTrue(marker.getSnippet(), marker.getSnippet().endsWith("Обновлено: " + time(now)));
        }
    }

    private static String time(LocalDateTime now) {
        // Two-digit 24-hour time with seconds, e.g. 12:03:40.
        return now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    private int polls() {
        int polls = 0;
        // Counts logged car requests.
        for (String request : server.requests()) if (request.startsWith(CARS)) polls++;
        return polls;
    }

    private static Marker marker(GoogleMap map, String title) {
        // First marker with this title, or null.
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    /** Waits with the main looper's clock running, so animations end and snackbars come and go. */
    private static void await(BooleanSupplier condition) {
        // The looper runs 100 ms before each check, so delayed UI work can complete between
        // checks.
        TestHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
