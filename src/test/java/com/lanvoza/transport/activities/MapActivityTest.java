/*
 * Opens MapActivity under Robolectric and checks its GoogleMap: the starting camera and tile
 * overlay, which stop and terminal markers exist as the camera pans and zooms, and how the camera
 * is pulled back into the allowed area and zoom range. It also checks the info windows and the
 * menu. setUp syncs the server's data into the app and clears Device's static currentDevice, so
 * each test starts with no known location. Expected markers come from the server's stops and
 * terminals inside the visible region (inView) and are compared as sorted titles with the map's
 * markers (onMap) until settle finds them equal.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.adapters.LegendAdapter;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.util.Device;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private Application app;
    /**
     * Taken from TestHost.fresh() before each test; its stops and terminals decide which markers
     * each view should hold.
     */
    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
        TestHost.sync(app);
        // A fresh install knows no location yet.
        Field device = Device.class.getDeclaredField("currentDevice");
        device.setAccessible(true);
        device.set(null, null);
    }

    @Test
    public void cityMapShowsEachStopAndTerminalInViewOnceAsTheCameraMoves() {
        MapActivity activity = open(new Intent(app, MapActivity.class));
        GoogleMap map = activity.getMap();
        // No base map type and one tile overlay, so the map's tiles come from that overlay alone.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(AppConstants.TYUMEN.getCenter(), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        List<String> home = inView(map);
        assertTrue(home.contains("Драмтеатр") && home.contains("Терминал ТТС у Драмтеатра"));
        // settle compares sorted title lists with duplicates kept, so a marker added twice makes
        // it fail.
        settle(map, home);
        // Kept so that, after panning away, the test can check the activity no longer maps it to
        // an object.
        Marker theatre = marker(map, "Драмтеатр");

        // Panning away drops what left the view and adds what came in; panning back adds nothing
        // twice, though one stop stays in view all along.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(57.135, 65.580)));
        List<String> east = inView(map);
        // Checks that the new region really differs before the markers are compared with it.
        assertTrue(east.contains("Лесобаза") && east.contains("Дворец спорта") && !east.contains("Драмтеатр"));
        settle(map, east);
        // The screen keeps nothing of a marker it took off.
        assertNull(activity.getObject(theatre));
        map.moveCamera(CameraUpdateFactory.newLatLng(AppConstants.TYUMEN.getCenter()));
        settle(map, home);

        // At zoom 14 and below the map shows none, and they come back on zooming in.
        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        settle(map, Collections.<String>emptyList());
        map.moveCamera(CameraUpdateFactory.zoomTo(15));
        settle(map, home);
    }

    @Test
    public void cameraLeavingTheCityOrZoomRangeIsBroughtBack() {
        GoogleMap map = open(new Intent(app, MapActivity.class)).getMap();

        // Moved far outside the city at zoom 19, the camera is expected back at zoom 17 on a fixed
        // point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.7558, 37.6173), 19));
        TestHost.await(() -> map.getCameraPosition().zoom == 17
                && map.getCameraPosition().target.equals(new LatLng(57.146960113233, 65.548178937072)));

        // Zoom 5 is raised to 11, the lowest zoom kept.
        map.moveCamera(CameraUpdateFactory.zoomTo(5));
        TestHost.await(() -> map.getCameraPosition().zoom == 11);
    }

    @Test
    public void openedForATerminalCentresOnIt() {
        TransitData.Terminal terminal = server.data().terminals.get(2);
        GoogleMap map = open(new Intent(app, MapActivity.class).putExtra("terminal", terminal.id)).getMap();

        // The "terminal" extra centres the camera on that terminal at once; its marker may come
        // later, hence the wait.
        assertEquals(new LatLng(terminal.lat, terminal.lon), map.getCameraPosition().target);
        TestHost.await(() -> marker(map, terminal.name) != null);
        assertEquals(new LatLng(terminal.lat, terminal.lon), marker(map, terminal.name).getPosition());
    }

    @Test
    public void stopInfoWindowOpensTheStopScreen() {
        MapActivity activity = open(new Intent(app, MapActivity.class));
        GoogleMap map = activity.getMap();
        TransitData.Stop theatre = server.data().stop(104);
        TestHost.await(() -> marker(map, theatre.name) != null);

        Marker stop = marker(map, theatre.name);
        map.performMarkerClick(stop);
        // Clicking the marker opens its info window, whose subtitle shows the stop's description.
        View window = map.getInfoWindowView();
        assertEquals(theatre.description, ((TextView) window.findViewById(R.id.subtitle)).getText().toString());
        map.performInfoWindowClick(stop);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckpointActivity.class.getName(), started.getComponent().getClassName());
        // The info window click starts CheckpointActivity with the stop's id in "checkpoint".
        assertEquals(theatre.id, started.getIntExtra("checkpoint", 0));

        // A terminal's window opens nothing.
        map.performInfoWindowClick(marker(map, "Терминал ТТС у Драмтеатра"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuOpensTheLegendAndTheFeed() {
        MapActivity activity = open(new Intent(app, MapActivity.class));

        shadowOf(activity).clickMenuItem(R.id.action_legend);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The legend list is found by type anywhere in the dialog; idle() runs its layout so that
        // child 0 exists.
        RecyclerView legend = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(legend.getAdapter() instanceof LegendAdapter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Синяя стрелка", ((TextView) legend.getChildAt(0).findViewById(R.id.title)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_tape);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static MapActivity open(Intent intent) {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Returns only once getMap() is non-null, which every test needs before touching the map.
        TestHost.await(() -> activity.getMap() != null);
        return activity;
    }

    /** Names of the server's stops and terminals inside the visible region, sorted. */
    private List<String> inView(GoogleMap map) {
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        List<String> names = new ArrayList<>();
        for (TransitData.Stop stop : server.data().stops)
            if (view.contains(new LatLng(stop.lat, stop.lon))) names.add(stop.name);
        for (TransitData.Terminal terminal : server.data().terminals)
            if (view.contains(new LatLng(terminal.lat, terminal.lon))) names.add(terminal.name);
        Collections.sort(names);
        return names;
    }

    private static List<String> onMap(GoogleMap map) {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers()) names.add(marker.getTitle());
        Collections.sort(names);
        return names;
    }

    /** Waits for the markers to become the expected ones; shows the difference if they never do. */
    private static void settle(GoogleMap map, List<String> expected) {
        try {
            TestHost.await(() -> onMap(map).equals(expected));
        } catch (AssertionError e) {
            // The AssertionError from await is swallowed so that assertEquals fails instead,
            // printing the expected and actual titles.
            assertEquals(expected, onMap(map));
        }
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that title, or null; callers wait for it to be non-null.
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first with the root included; returns the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
