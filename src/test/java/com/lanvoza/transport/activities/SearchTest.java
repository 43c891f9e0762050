/*
 * Exercises the search screen as it is reached from the feed's menu: setUp opens MainActivity,
 * selects the search item and starts SearchActivity with the intent that selection produced. type
 * sets the query and runs pending main-thread work so the adapter's list reflects it. tap clicks a
 * row, takes the started intent, then pauses and resumes the screen as a return to it would. Rows
 * opened through tap build the search history that an empty query shows, so the order of steps
 * within a test matters.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.SearchHistoryEntry;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Application app;
    /**
     * Held so tap can pause and resume the same screen.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.fresh();
        TestHost.sync(app);
        // The search screen as the feed's menu opens it.
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(feed);
        // The menu has to be created before its search item can be found and selected.
        feed.onCreateOptionsMenu(menu);
        feed.onOptionsItemSelected(menu.findItem(R.id.action_search));
        // Robolectric records the started intent instead of launching the screen, so it can be
        // reused to build SearchActivity.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        search = controller.get();
    }

    private List<Object> type(String query) {
        ((SearchView) search.findViewById(R.id.search)).setQuery(query, false);
        // Runs pending main-thread work so the list is read after the query has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        return search.getAdapter().getList();
    }

    /** Taps a row as the user does and returns the screen it opened. */
    private Intent tap(int position) {
        RecyclerView list = search.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // Back on the search screen.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void findsRoutesAndStopsOpensThePickAndKeepsItFirstInTheHistory() {
        List<Object> rows = type("25");
        assertEquals(1, rows.size());
        assertEquals(1, ((Route) rows.get(0)).getID());
        RecyclerView list = search.findViewById(R.id.list);
        // The row shows the route's name, not its ID.
        assertEquals("25", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        Intent route = tap(0);
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(1, route.getIntExtra("route", 0));

        rows = type("рынок");
        assertEquals(1, rows.size());
        assertEquals(102, ((Checkpoint) rows.get(0)).getID());
        Intent stop = tap(0);
        assertEquals(CheckpointActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(102, stop.getIntExtra("checkpoint", 0));

        // An empty query shows the history, the latest pick first; a history row opens its object
        // and goes back to the top.
        rows = type("");
        // Two picks give two history rows, the stop opened last ahead of the route.
        assertEquals(2, rows.size());
        assertEquals(ObjectType.CHECKPOINT, ((SearchHistoryEntry) rows.get(0)).getObjectType());
        assertEquals(102, (int) ((SearchHistoryEntry) rows.get(0)).getTransportBaseID());
        assertEquals(1, (int) ((SearchHistoryEntry) rows.get(1)).getTransportBaseID());
        route = tap(1);
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(1, route.getIntExtra("route", 0));
        // tap already refreshed the history, so the adapter is read without typing again; the
        // route moves to the top and stays a single entry rather than a duplicate.
        rows = search.getAdapter().getList();
        assertEquals(2, rows.size());
        assertEquals(ObjectType.ROUTE, ((SearchHistoryEntry) rows.get(0)).getObjectType());
        assertEquals(102, (int) ((SearchHistoryEntry) rows.get(1)).getTransportBaseID());
    }

    @Test
    public void everyWordOfTheQueryMustMatchInAnyOrderAndCase() {
        // Nothing picked yet: the history is empty.
        assertTrue(type("").isEmpty());
        // A word that occurs in no route or stop name gives no rows.
        assertTrue(type("Нет такой").isEmpty());
        // Both words are in stop names, but not in one.
        assertTrue(type("площадь рынок").isEmpty());
        // The case and word order differ from the stop's name, yet it matches.
        List<Object> rows = type("БОРЦОВ площадь");
        assertEquals(1, rows.size());
        assertEquals(103, ((Checkpoint) rows.get(0)).getID());
        // Searching alone adds nothing to the history; only opening a row does.
        assertTrue(type("").isEmpty());
    }
}
