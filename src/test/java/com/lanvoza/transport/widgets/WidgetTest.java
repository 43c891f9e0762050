/*
 * Runs the v14 times widget under Robolectric as a launcher would. setUp fixes the clock at
 * midday, syncs the app with a fresh server, and picks a route–checkpoint pair one stop past the
 * route's first primary stop. Each test creates a widget through the shadow AppWidgetManager and
 * waits for background tasks. It then loads rows from a new WidgetService factory and lays each
 * row out inside the widget's list. The row texts are compared with the pair's own route,
 * checkpoint, prediction and schedule data.
 */
package com.lanvoza.transport.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.activities.RouteCheckpointActivity;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.widgets.v14.WidgetService;
import com.lanvoza.transport.widgets.v14.WidgetTimesV14Provider;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget as a launcher runs it: the provider's views, and the list rows the
 * launcher asks WidgetService for whenever the provider says that the data changed.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private TransitServer server;
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * The pair that both tests save as a favourite and look for in the widget's rows.
     */
    private SimpleRouteCheckpoint pair;

    @Before
    public void setUp() {
        server = TestHost.fresh();
        app = RuntimeEnvironment.getApplication();
        // Midday, so that the stand-in's buses run and arrive soon, on the app's clock and the server's.
        TestHost.at(12, 0);
        TestHost.sync(app);
        TransitData.Route route = server.data().routes.get(0);
        // Takes the stop right after firstPrimary() in the forward direction, so the route needs
        // at least that many stops or get throws IndexOutOfBoundsException.
        pair = new SimpleRouteCheckpoint(route.id, route.forward.stops.get(route.forward.firstPrimary() + 1).id);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update builds new views, so getViewFor returns a different View after an update;
        // the second test waits for exactly that change of identity.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** The launcher's side of the list: the service's factory, reloaded as after a data change. */
    private RemoteViewsService.RemoteViewsFactory rows(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A new service and factory on each call, so the rows show what is stored now rather than
        // an earlier load.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate, then onDataSetChanged; getCount and getViewAt read what onDataSetChanged
        // loaded.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** A row as the launcher shows it: inside the widget's list, in a frame of its own. */
    private View showRow(int widgetId, RemoteViews rowViews) {
        // Marks the views as a list item before apply, the way a launcher applies collection rows.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        FrameLayout item = new FrameLayout(app);
        item.addView(rowViews.apply(app, item));
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.list);
        // A one-item adapter that holds this frame, so the row becomes the list's child 0.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return item;
            }
        });
        // Measures and lays out at a fixed 480x800 px; without layout the ListView creates no
        // children, and getChildAt(0) in the first test would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return item;
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // row lacks it.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetListsFavouriteWithItsTimesAndOpensItsMap() {
        // Saved before the widget exists, so the widget's first refresh already includes the
        // favourite.
        new Favorite(pair, app).save(app);

        // The first widget starts a refresh of the favourites' times by itself.
        int id = widgets.createWidget(WidgetTimesV14Provider.class, R.layout.widget_times_v14);
        // Waits for that refresh so the times exist before any row is read.
        TestHost.awaitTasks();

        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        assertEquals(1, factory.getCount());
        View row = showRow(id, factory.getViewAt(0));
        assertEquals(pair.getRoute(app).getTitle(), text(row, R.id.title));
        assertTrue(text(row, R.id.subtitle).startsWith(pair.getCheckpoint(app).getTitle()));
        assertEquals(pair.getPredictions(app, 1).get(0).getTime(), text(row, R.id.prediction));
        // The first schedule from the current time, formatted as hours and minutes, must be the
        // row's schedule text.
        assertEquals(pair.getSchedules(1, DateTime.now().toString("HH:mm"), app).get(0).getTime(), text(row, R.id.schedule));

        // A tap on the row opens the route map of the pair.
        ListView list = widgets.getViewFor(id).findViewById(R.id.list);
        // Position 0 and id 0 match the single adapter item; child 0 is the frame from the last
        // showRow call.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Reads the next started activity, so nothing else may start one between the click and
        // this line.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(RouteCheckpointActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pair.routeID, opened.getIntExtra("route", 0));
        assertEquals(pair.checkpointID, opened.getIntExtra("checkpoint", 0));
    }

    @Test
    public void addedFavouriteShowsUpAndRefreshButtonLoadsItsTimes() {
        int id = widgets.createWidget(WidgetTimesV14Provider.class, R.layout.widget_times_v14);
        TestHost.awaitTasks();
        // No favourite is saved yet, so the factory has zero rows.
        assertEquals(0, rows(id).getCount());

        // Kept so that the wait below can tell when an update has replaced the widget's view.
        View before = widgets.getViewFor(id);
        new Favorite(pair, app).save(app);
        // The favourite's broadcast makes the provider update the widget.
        TestHost.await(() -> widgets.getViewFor(id) != before);
        RemoteViewsService.RemoteViewsFactory factory = rows(id);
        assertEquals(1, factory.getCount());
        View row = showRow(id, factory.getViewAt(0));
        assertEquals(pair.getRoute(app).getTitle(), text(row, R.id.title));
        // No refresh has run since the favourite was added, so its schedule text is still empty.
        assertEquals("", text(row, R.id.schedule));

        // Looks up the current view again, because the update replaced the earlier one.
        widgets.getViewFor(id).findViewById(R.id.refresh).performClick();
        TestHost.awaitTasks();
        // A new factory and row, since the earlier ones hold data from before the refresh.
        row = showRow(id, rows(id).getViewAt(0));
        assertEquals(pair.getSchedules(1, DateTime.now().toString("HH:mm"), app).get(0).getTime(), text(row, R.id.schedule));
        assertEquals(pair.getPredictions(app, 1).get(0).getTime(), text(row, R.id.prediction));
    }
}
