/*
 * Robolectric tests of the stop screen for stop 103. TestHost.sync first fills the local data. The
 * screen is then opened with the stop id in its "checkpoint" extra and lists each serving route,
 * followed by times loaded from the server's times and prediction endpoints. TestHost.at fixes the
 * clock for both the app and the server, and this decides whether any times are left in the day.
 * The tests also use the menu and the route rows' popup, and check the stored favourites and the
 * intents started.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.adapters.holders.SimpleRouteCheckpointViewHolder;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.stub.TransitServer;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CheckpointActivityTest {

    // Площадь Борцов, served by routes 4 (id 3) and 30 (id 2)
    private static final int STOP = 103;

    private Application app;
    private TransitServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
    }

    private CheckpointActivity open() {
        TestHost.sync(app);
        // The sync must run first, so that the stop and its routes are in the local data the
        // screen reads.
        return Robolectric.buildActivity(CheckpointActivity.class, new Intent(app, CheckpointActivity.class).putExtra("checkpoint", STOP)).setup().get();
    }

    /**
     * Counts the rows of one type. It is used to poll until the times loaded in the background
     * have arrived.
     */
    private static int count(List<Object> rows, Class<?> type) {
        int count = 0;
        for (Object row : rows)
            if (type.isInstance(row))
                count++;
        return count;
    }

    @Test
    public void showsEveryRouteWithItsNextTimesAndTogglesTheStopAsFavourite() {
        // At 10:00 times are still left today, so both scheduled and predicted rows can appear.
        TestHost.at(10, 0);
        final CheckpointActivity activity = open();
        final List<Object> rows = activity.getAdapter().getList();
        TestHost.await(() -> count(rows, ScheduleTime.class) > 0 && count(rows, PredictionTime.class) > 0);

        assertEquals("Площадь Борцов", activity.getSupportActionBar().getTitle().toString());
        // Route 4 (id 3) comes first, with a time row right under it. The loop below keeps the
        // index of the last route header, which is route 30 (id 2).
        assertEquals(3, ((SimpleRouteCheckpoint) rows.get(0)).routeID);
        assertTrue(rows.get(1) instanceof ScheduleTime || rows.get(1) instanceof PredictionTime);
        int second = -1;
        for (int i = 1; i < rows.size(); i++)
            if (rows.get(i) instanceof SimpleRouteCheckpoint)
                second = i;
        assertEquals(2, ((SimpleRouteCheckpoint) rows.get(second)).routeID);
        assertTrue(rows.get(second + 1) instanceof ScheduleTime || rows.get(second + 1) instanceof PredictionTime);
        // Each recorded request reads as a path followed by a status, and the times request
        // carries today's date in ISO form.
        assertTrue(server.requests().toString().contains("/api/v5/times/?date=" + LocalDate.now() + "&checkpoint_id=" + STOP + " 200"));
        assertTrue(server.requests().toString().contains("/api/v5/prediction/?checkpoint_id=" + STOP + " 200"));

        Checkpoint stop = Checkpoint.get(STOP, app);
        RoboMenuItem favourite = new RoboMenuItem(R.id.action_favorite);
        // The first selection stores the stop as a favourite and retitles the item. The second
        // selection removes it again.
        activity.onOptionsItemSelected(favourite);
        assertNotNull(Favorite.get(stop, app));
        assertEquals(activity.getString(R.string.delete_favorite), favourite.getTitle().toString());
        activity.onOptionsItemSelected(favourite);
        assertNull(Favorite.get(stop, app));

        // The map opens for the stop alone, with no route extra.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteCheckpointActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(STOP, map.getIntExtra("checkpoint", 0));
        assertFalse(map.hasExtra("route"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_tape));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The route row's popup: the route-stop pair as a favourite, and its schedule.
        RecyclerView list = activity.findViewById(R.id.list);
        SimpleRouteCheckpointViewHolder row = (SimpleRouteCheckpointViewHolder) list.findViewHolderForAdapterPosition(0);
        // Position 0 is route 4's row. Its popup stores the route-stop pair as a favourite and
        // opens the schedule with both ids.
        row.onMenuItemClick(new RoboMenuItem(R.id.action_favorite));
        assertNotNull(Favorite.get(rows.get(0), app));
        row.onMenuItemClick(new RoboMenuItem(R.id.action_schedule));
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(3, schedule.getIntExtra("route", 0));
        assertEquals(STOP, schedule.getIntExtra("checkpoint", 0));
    }

    @Test
    public void aRouteWithNoTimesLeftShowsItsEmptyObjectWithTheScheduleButton() {
        // At 23:50 neither route has a time left, so each route gets an EmptyObject row. That
        // makes two in all, with no ScheduleTime.
        TestHost.at(23, 50);
        final CheckpointActivity activity = open();
        final List<Object> rows = activity.getAdapter().getList();
        TestHost.await(() -> count(rows, EmptyObject.class) == 2);
        assertEquals(0, count(rows, ScheduleTime.class));

        RecyclerView list = activity.findViewById(R.id.list);
        // Position 1 is the empty row under route 4 (id 3). Its button opens that route's schedule
        // at this stop.
        View empty = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(app.getString(R.string.times_empty), ((TextView) empty.findViewById(R.id.title)).getText().toString());
        empty.findViewById(R.id.button).performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals(3, schedule.getIntExtra("route", 0));
        assertEquals(STOP, schedule.getIntExtra("checkpoint", 0));
        // getIntExtra defaults to 0 here, so getting -1 shows that the forward extra was set.
        assertEquals(-1, schedule.getIntExtra("forward", 0));
    }
}
