/*
 * Opens RouteActivity for a route id after syncing the server's data into the app. It checks the
 * two direction tabs, the planned and predicted times each tab's DirectedRouteFragment lists, the
 * favourite toggle, and where the menu, stop rows and time rows lead. The fragments are taken from
 * the activity's page adapter by tab index, and their adapter lists are read directly through
 * rows, has and first. Time-dependent cases fix the time of day with TestHost.at before opening,
 * and server.fail replaces endpoint answers to cover bad or failing replies.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.adapters.holders.RouteCheckpointViewHolder;
import com.lanvoza.transport.fragments.DirectedRouteFragment;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.stub.Json;
import com.lanvoza.transport.stub.TransitServer;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    private Application app;
    private TransitServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
    }

    /**
     * Syncs before building, so the route's data is in the app when the activity reads it; the
     * route id travels in the "route" extra.
     */
    private RouteActivity open(int route) {
        TestHost.sync(app);
        return Robolectric.buildActivity(RouteActivity.class, new Intent(app, RouteActivity.class).putExtra("route", route)).setup().get();
    }

    private static List<Object> rows(RouteActivity activity, int tab) {
        // The page adapter's item at the tab index is that direction's fragment; the casts assume
        // both pages are DirectedRouteFragments.
        return ((DirectedRouteFragment) activity.getAdapter().getItem(tab)).getAdapter().getList();
    }

    private static boolean has(List<Object> rows, Class<?> type) {
        for (Object row : rows)
            if (type.isInstance(row))
                return true;
        return false;
    }

    @Test
    public void showsBothDirectionsWithPlannedAndPredictedTimesAndTogglesTheFavourite() {
        TestHost.at(10, 0);
        final RouteActivity activity = open(1);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Two tabs, one per direction, titled from one end stop to the other and back.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Ж/д вокзал - Лесобаза", tabs.getTabAt(0).getText().toString());
        assertEquals("Лесобаза - Ж/д вокзал", tabs.getTabAt(1).getText().toString());
        for (final int tab : new int[]{0, 1}) {
            // Each direction must show both planned and predicted rows, and its list starts with a
            // stop row.
            TestHost.await(() -> has(rows(activity, tab), ScheduleTime.class) && has(rows(activity, tab), PredictionTime.class));
            assertTrue(rows(activity, tab).get(0) instanceof RouteCheckpoint);
        }
        // The times request carries today's date in the ISO form LocalDate prints, plus route_id
        // 1; the logged line ends with status 200.
        assertTrue(server.requests().toString().contains("/api/v5/times/?date=" + LocalDate.now() + "&route_id=1 200"));

        Route route = Route.get(1, app);
        MenuItem favourite = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favorite);
        // Selecting the item twice adds and then removes the route's favourite, and the item's
        // title follows each state.
        activity.onOptionsItemSelected(favourite);
        assertNotNull(Favorite.get(route, app));
        assertEquals(activity.getString(R.string.delete_favorite), favourite.getTitle().toString());
        activity.onOptionsItemSelected(favourite);
        assertNull(Favorite.get(route, app));
        assertEquals(activity.getString(R.string.add_favorite), favourite.getTitle().toString());
    }

    @Test
    public void answersWithoutTheirTimesLeaveTheScreenRunning() {
        TestHost.at(10, 0);
        // The times answer holds only an error, and the prediction answer holds an entry with a
        // null "prediction"; neither may crash the screen or put time rows in the first tab.
        server.fail("/api/v5/times/", call -> TransitServer.Reply.json(Json.obj("error", "no schedule for the date")));
        server.fail("/api/v5/prediction/", call -> TransitServer.Reply.json(Json.obj("objects", List.of(Json.obj("checkpoint_id", 101, "route_id", 1,
                "order", List.of(Json.obj("car_id", 1, "prediction", null, "checkpoints_to_current", 2, "distance", 900)))))));
        List<Throwable> crashes = TestHost.crashes();
        final RouteActivity activity = open(1);
        // Lets the app's pending tasks finish, so both answers have been handled before the
        // checks.
        TestHost.awaitTasks();
        assertEquals(List.of(), crashes);
        assertTrue(server.requests().toString().contains("/api/v5/prediction/"));
        assertFalse(has(rows(activity, 0), ScheduleTime.class) || has(rows(activity, 0), PredictionTime.class));
    }

    @Test
    public void menuRowsAndTimesLeadToTheMapTheFeedAndTheSchedule() {
        // The day's last trip out of Ж/д вокзал, at 22:00, is a short one.
        TestHost.at(21, 50);
        final RouteActivity activity = open(1);
        final DirectedRouteFragment forward = (DirectedRouteFragment) activity.getAdapter().getItem(0);
        final DirectedRouteFragment backward = (DirectedRouteFragment) activity.getAdapter().getItem(1);
        // Both directions must have their planned times before any row is clicked.
        TestHost.await(() -> has(forward.getAdapter().getList(), ScheduleTime.class) && has(backward.getAdapter().getList(), ScheduleTime.class));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteCheckpointActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("route", 0));
        // Opened from the menu, the map gets only the route, with no stop.
        assertFalse(map.hasExtra("checkpoint"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_tape));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A stop row leads to the map at that stop.
        RecyclerView list = backward.getView().findViewById(R.id.list);
        RouteCheckpoint stop = (RouteCheckpoint) backward.getAdapter().getList().get(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent stopMap = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteCheckpointActivity.class.getName(), stopMap.getComponent().getClassName());
        assertEquals(stop.checkpointID, stopMap.getIntExtra("checkpoint", 0));

        // A plain planned time leads to the schedule of that direction.
        ScheduleTime plain = first(backward.getAdapter().getList(), false);
        list.findViewHolderForAdapterPosition(backward.getAdapter().getList().indexOf(plain)).itemView.performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(plain.getCheckpointID(), schedule.getIntExtra("checkpoint", 0));
        // The backward fragment passes 0 under "forward"; the marked time in the forward fragment
        // passes 1 further down.
        assertEquals(0, schedule.getIntExtra("forward", -1));

        // A marked time first shows what is special about it; from there, the schedule.
        RecyclerView forwardList = forward.getView().findViewById(R.id.list);
        ScheduleTime marked = first(forward.getAdapter().getList(), true);
        forwardList.findViewHolderForAdapterPosition(forward.getAdapter().getList().indexOf(marked)).itemView.performClick();
        // A marked time opens a dialog titled with its time and starts nothing yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("22:00 - дополнительная информация", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The schedule started by the negative button is seen only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(marked.getCheckpointID(), schedule.getIntExtra("checkpoint", 0));
        assertEquals(1, schedule.getIntExtra("forward", -1));

        // The row's popup: the route-stop pair as a favourite, and its schedule.
        RouteCheckpointViewHolder row = (RouteCheckpointViewHolder) list.findViewHolderForAdapterPosition(0);
        SimpleRouteCheckpoint pair = stop.getSimpleRouteCheckpoint(app);
        row.onMenuItemClick(new RoboMenuItem(R.id.action_favorite));
        assertNotNull(Favorite.get(pair, app));
        row.onMenuItemClick(new RoboMenuItem(R.id.action_favorite));
        assertNull(Favorite.get(pair, app));
        row.onMenuItemClick(new RoboMenuItem(R.id.action_schedule));
        schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(stop.checkpointID, schedule.getIntExtra("checkpoint", 0));
    }

    @Test
    public void routeWhoseLinesFailedToLoadOpensItsMapOnItsStops() {
        // Every sequence request answers 500 until clearFailures in finally, which runs even when
        // an assertion fails.
        server.fail("/api/v6/sequence/", 500);
        try {
            RouteActivity activity = open(2);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
            ActivityController<RouteCheckpointActivity> controller = Robolectric.buildActivity(RouteCheckpointActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            TestHost.await(() -> controller.get().getMap() != null);
            GoogleMap map = controller.get().getMap();
            // No lines, but the stops, besides any vehicles.
            assertEquals(0, map.getPolylines().size());
            // The markers left after subtracting getMarkMarkerHashMap's entries must match the
            // route's stops: with 12 markers and 3 entries, that means 9 stops.
            assertEquals(Route.get(2, app).getCheckpoints(app).size(), map.getMarkers().size() - controller.get().getMarkMarkerHashMap().size());
            // The activity is torn down and its tasks awaited while the failure is still set.
            controller.pause().stop().destroy();
            TestHost.awaitTasks();
        } finally {
            server.clearFailures();
        }
    }

    /** The first planned time that is marked (short trip or extra info), or the first plain one. */
    private static ScheduleTime first(List<Object> rows, boolean marked) {
        for (Object row : rows)
            if (row instanceof ScheduleTime && (((ScheduleTime) row).isShortTrip() || !((ScheduleTime) row).getDop_time().equals("None")) == marked)
                return (ScheduleTime) row;
        // Fails the test when no time of the requested kind is listed.
        throw new AssertionError("no such time");
    }

    @Test
    public void aStopWithNoTimesLeftShowsItsEmptyObjectWhoseButtonOpensTheScheduleOfThatDirection() {
        // At 23:50 no trip of the backward direction is left at its first stop, so an EmptyObject
        // takes the place of the times.
        TestHost.at(23, 50);
        final RouteActivity activity = open(1);
        final DirectedRouteFragment backward = (DirectedRouteFragment) activity.getAdapter().getItem(1);
        TestHost.await(() -> has(backward.getAdapter().getList(), EmptyObject.class));
        assertFalse(has(backward.getAdapter().getList(), ScheduleTime.class));

        RecyclerView list = backward.getView().findViewById(R.id.list);
        RouteCheckpoint stop = (RouteCheckpoint) backward.getAdapter().getList().get(0);
        // Position 1, just under the stop row, holds that EmptyObject.
        View empty = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(app.getString(R.string.times_empty), ((TextView) empty.findViewById(R.id.title)).getText().toString());
        View button = empty.findViewById(R.id.button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(stop.checkpointID, schedule.getIntExtra("checkpoint", 0));
        // As with a planned time, the backward direction opens the schedule with "forward" set to
        // 0.
        assertEquals(0, schedule.getIntExtra("forward", -1));
    }
}
