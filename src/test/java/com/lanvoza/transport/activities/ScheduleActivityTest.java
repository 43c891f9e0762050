/*
 * Drives the schedule screen through Robolectric against the test transit server: each test builds
 * ScheduleActivity from an intent carrying route, checkpoint and direction, then checks its rows,
 * the stored times or a dialog. The open helper waits for the list to fill and lays it out, so
 * view holders exist for inspection. timesRequests counts the logged times requests, which lets a
 * test tell whether a second opening asked the server again. setUp gives each test a fresh server
 * and a finished sync, and the first test relies on times being stored after its first opening.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.adapters.holders.ScheduleHourHolder;
import com.lanvoza.transport.adapters.holders.ScheduleTimeViewHolder;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.stub.Json;
import com.lanvoza.transport.stub.StartApp;
import com.lanvoza.transport.stub.TransitServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    private Application app;
    private TransitServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can read the server's request log and make its answers fail.
        server = TestHost.fresh();
        TestHost.sync(app);
    }

    private RecyclerView open(int route, int checkpoint, int forward) {
        Intent intent = new Intent(app, ScheduleActivity.class).putExtra("route", route).putExtra("checkpoint", checkpoint).putExtra("forward", forward);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        // The times come after the activity is set up, so the helper waits until the adapter has
        // rows.
        TestHost.await(() -> list.getAdapter().getItemCount() > 0);
        // Measuring and laying out at 480 by 4000 pixels binds holders for the rows that fit;
        // findViewHolderForAdapterPosition returns null past that height, and the loops below take
        // that as the end.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static int timesRequests(TransitServer server) {
        // Each log line is the request line followed by the status, so a prefix match counts every
        // times request whatever its query or answer.
        int count = 0;
        for (String request : server.requests())
            if (request.startsWith("GET /api/v5/times/"))
                count++;
        return count;
    }

    @Test
    public void showsTheDaysTimesOfOneDirectionByHourLoadedFromTheServerWhenNoneAreStored() {
        // Ж/д вокзал on route 25: first stop forward, last stop back
        SimpleRouteCheckpoint pair = new SimpleRouteCheckpoint(1, 101);
        RecyclerView list = open(1, 101, 1);
        // The date is today's as AppConstants formats it, and the trailing 200 is the status
        // logged with the request.
        assertTrue(server.requests().contains("GET /api/v5/times/?date=" + AppConstants.getDate().toString("yyyy-MM-dd") + "&checkpoint_id=101&route_id=1 200"));

        List<?> forward = pair.getSchedules(app, 1);
        // Fewer times for direction 1 than for all directions shows that both directions were
        // stored but the list holds only one.
        assertTrue(forward.size() < pair.getSchedules(app).size());
        int hours = 0;
        String hour = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null)
                break;
            // An hour header sets the hour that each following time row must start with; the first
            // row is expected to be a header (checked below), otherwise the null hour fails to
            // parse.
            if (holder instanceof ScheduleHourHolder) {
                hours++;
                hour = ((TextView) holder.itemView.findViewById(R.id.hour)).getText().toString();
                // Spanning timeCount columns makes the header fill a whole grid row, which the
                // width check confirms.
                assertEquals(AppConstants.timeCount, ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup().getSpanSize(i));
                assertEquals(list.getWidth(), holder.itemView.getWidth());
            } else {
                String time = ((TextView) holder.itemView.findViewById(R.id.time)).getText().toString();
                // The first two characters of the time are its hour: under header 7 a time of
                // 07:15 passes, as both parse to 7.
                assertEquals(Integer.parseInt(hour), Integer.parseInt(time.substring(0, 2)));
            }
        }
        // The day's list opens at hour 6, shown without a leading zero.
        assertEquals("6", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.hour)).getText().toString());
        assertTrue(hours > 1);

        // Stored now: shown again without asking the server.
        int requests = timesRequests(server);
        // The second opening must be served from storage, so the count of times requests must not
        // change.
        RecyclerView again = open(1, 101, 1);
        assertEquals(requests, timesRequests(server));
        assertEquals(list.getAdapter().getItemCount(), again.getAdapter().getItemCount());
        // Rows are the direction's times plus one header per hour: 40 times spread over 12 hours
        // give 52 rows.
        assertEquals(forward.size() + countHours(again), again.getAdapter().getItemCount());
    }

    /**
     * Uses view types rather than holders, so every row is counted, laid out or not.
     */
    private static int countHours(RecyclerView list) {
        int hours = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) == ViewType.HOUR)
                hours++;
        return hours;
    }

    @Test
    public void anAnswerWithoutTimesShowsNoneAndTheAppRunsOn() throws InterruptedException {
        // Any times request gets back a JSON object holding only an error message, with no times.
        server.fail("/api/v5/times/", call -> TransitServer.Reply.json(Json.obj("error", "no schedule for the date")));
        // Taken before the activity starts and expected to be empty at the end.
        List<Throwable> crashes = TestHost.crashes();
        StartApp.takeTasks();
        Intent intent = new Intent(app, ScheduleActivity.class).putExtra("route", 1).putExtra("checkpoint", 101).putExtra("forward", 1);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();

        // Asserts StartApp stopped being busy within the given bound before the list is checked.
        assertTrue(StartApp.host(() -> !StartApp.busy(), 10000));
        assertEquals(List.of(), crashes);
        // No times means no hour headers either, so the list is empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void aMarkedTimeOpensItsInfoDialog() {
        // Стадион Геолог on route 4: every second trip runs on to Антипино
        RecyclerView list = open(3, 107, 1);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A marked time shows its route_info view; the first laid-out one found is the one
            // tapped.
            if (holder instanceof ScheduleTimeViewHolder && holder.itemView.findViewById(R.id.route_info).getVisibility() == View.VISIBLE) {
                String time = ((TextView) holder.itemView.findViewById(R.id.time)).getText().toString();
                holder.itemView.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // The title view is the one appcompat's alert dialog layout uses.
                TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                assertEquals(time + " - дополнительная информация", title.getText().toString());
                // The first extended trip runs with car 9009: extra large and low-floor as well.
                RecyclerView info = dialog.findViewById(R.id.list);
                assertEquals(3, info.getAdapter().getItemCount());
                return;
            }
        }
        // Reached only when no laid-out time row carries the mark.
        throw new AssertionError("no marked time");
    }
}
