/*
 * Robolectric tests for RouteFinderActivity, which finds journeys between two ends on a map. Ends
 * come from the search panel, a geocoded address, a long-pressed point, the device location or a
 * tapped stop marker; journey options then appear as pages of a ViewPager and as polylines and
 * markers on the map. Other tests cover an unreachable server, a geocoder reply that is not JSON,
 * the tutorial, and the search panel's history, clear and swap. The private helpers drive the UI
 * the way a user would: pick opens a field's search, types a query and taps the matching row once
 * the GeocodeAdapter lists it, and awaitSearch waits for the journey request to finish. Options
 * are read back through the static RouteFinderActivity.getPath.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.adapters.GeocodeAdapter;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.routeFinder.Path;
import com.lanvoza.transport.models.routeFinder.PathPartInterface;
import com.lanvoza.transport.models.routeFinder.PathRoute;
import com.lanvoza.transport.models.routeFinder.PathTransition;
import com.lanvoza.transport.stub.StartApp;
import com.lanvoza.transport.stub.TransitServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteFinderActivityTest {

    private Application app;
    private TransitServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.fresh();
        TestHost.sync(app);
    }

    @Test
    public void twoStopsFromSearchGiveDirectAndChangeOptionsDrawnOnTheMap() {
        TestHost.at(12, 0);
        RouteFinderActivity a = open(null);
        pick(a, R.id.from, "вокз", "Ж/д вокзал");
        pick(a, R.id.to, "Драм", "Драмтеатр");
        awaitSearch(a);

        // After a search with results the options sheet rests collapsed.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, a.getPathOptionBottom().getState());
        ViewPager pager = a.getPager();
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(RouteFinderActivity.getPath(0).getTitle().startsWith("Без пересадок"));
        // Page 0 is the direct ride and page 1 the ride with one change.
        assertTrue(RouteFinderActivity.getPath(1).getTitle().startsWith("1 пересадка"));

        // The first page lists the direct ride, and only its line is on the map.
        layout(pager);
        // The three rows are start, ride and end, read from the path_part_title views in view-tree
        // order.
        assertEquals(List.of("Ж/д вокзал", "Проезд на автобусе", "Драмтеатр"), texts(pager.getChildAt(0), R.id.path_part_title));
        assertEquals("Маршрут 25", texts(pager.getChildAt(0), R.id.path_part_subtitle).get(1));
        // The boarding stop asks for its arrivals.
        TestHost.await(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v5/prediction/?checkpoint_id=101 ")));
        // They fill its row; that row reused for the ride shows none of them.
        RecyclerView parts = pager.getChildAt(0).findViewById(R.id.list);
        // Adapter position 0 is the boarding stop's row.
        RecyclerView.ViewHolder boarding = parts.findViewHolderForAdapterPosition(0);
        RecyclerView arrivals = boarding.itemView.findViewById(R.id.predictions);
        TestHost.await(() -> arrivals.getAdapter().getItemCount() > 0);
        // Rebinding the same holder to position 1 acts as a recycle of that row.
        parts.getAdapter().bindViewHolder(boarding, 1);
        assertEquals(0, arrivals.getAdapter().getItemCount());
        List<Polyline> lines = a.getMap().getPolylines();
        // Only the direct ride's line is drawn; it runs from the boarding point to the end point.
        assertEquals(1, lines.size());
        assertEquals(new LatLng(57.1410, 65.5300), lines.get(0).getPoints().get(0));
        assertEquals(new LatLng(57.1522, 65.5500), lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1));

        // Swiping to the second option draws its two rides and the change between them.
        pager.setCurrentItem(1);
        TestHost.await(() -> a.getMap().getPolylines().size() == 2);
        // Each part is rendered as title and subtitle, in the order the option's parts are stored.
        Path change = RouteFinderActivity.getPath(1);
        List<String> titles = new ArrayList<>();
        for (PathPartInterface part : change.pathParts)
            titles.add(part.getTitle() + " / " + part.getSubtitle());
        assertEquals(List.of("Ж/д вокзал / Начало пути", "Проезд на автобусе / Маршрут 4",
                "Площадь Борцов / Пересадка на маршрут 30", "Проезд на автобусе / Маршрут 30", "Драмтеатр / Вы на месте"), titles);
        // The change stop gets a marker whose snippet names the second route.
        assertNotNull(marker(a, "Площадь Борцов", "Пересадка на маршрут 30"));
    }

    @Test
    public void geocodedAddressAndLongPressedPointBecomeEnds() {
        RouteFinderActivity a = open(null);

        // A long press opens a dialog; its neutral button makes the pressed point the start, shown
        // as the resolved street address.
        a.getMap().performMapLongClick(new LatLng(57.1526, 65.5512));
        TestHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dialog's click reach the from field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ул. Республики 129", text(a, R.id.from));

        pick(a, R.id.to, "Котовского", "ул. Котовского, 55");
        awaitSearch(a);
        assertEquals("ул. Котовского, 55", text(a, R.id.to));

        // The best option walks from the pressed point to a stop and from a stop to the address.
        Path path = RouteFinderActivity.getPath(0);
        // In the best option, part 1 and the part before the last are walking legs, and the last
        // part sits at the address's coordinates.
        assertTrue(((PathRoute) path.pathParts.get(1)).footway);
        assertTrue(((PathRoute) path.pathParts.get(path.pathParts.size() - 2)).footway);
        assertEquals(new LatLng(57.1318, 65.5490), ((PathTransition) path.pathParts.get(path.pathParts.size() - 1)).latLng);
    }

    @Test
    public void journeyFromDeviceLocationToANearStopIsBetterWalked() {
        // With the permission granted and a last known GPS fix set, the start is filled with the
        // device location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(57.1478);
        here.setLongitude(65.5330);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // A bare Activity hosts Checkpoint.findRoute; the intent that call starts is captured and
        // used to open the finder.
        android.app.Activity stop = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        Checkpoint.get(105, app).findRoute(stop);
        RouteFinderActivity a = open(shadowOf(stop).getNextStartedActivity());

        TestHost.await(() -> "Данный маршрут целесообразнее пройти пешком".equals(toast()));
        assertEquals("Моё местоположение", text(a, R.id.from));
        assertEquals("Цветной бульвар", text(a, R.id.to));
        // When walking is suggested, no options sheet is shown.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, a.getPathOptionBottom().getState());
    }

    @Test
    public void serverDownGivesTheFailureToast() throws Exception {
        RouteFinderActivity a = open(null);
        pick(a, R.id.from, "вокз", "Ж/д вокзал");
        // Port 0 yields a free port; the socket closes at the end of the block, so nothing listens
        // where the property points.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("transport.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
        // Only the second pick's journey request goes to the dead address, since the property is
        // set after the first pick.
        pick(a, R.id.to, "Драм", "Драмтеатр");

        TestHost.await(() -> "Не удалось получить данные проезда, попробуйте позже".equals(toast()));
    }

    @Test
    public void aGeocoderAnswerThatIsNotJsonLeavesTheStopsFoundAndTheAppRunning() throws InterruptedException {
        // The geocoder answers with an HTML page instead of JSON.
        server.fail("/busrouter/geocode/", call -> TransitServer.Reply.text("<html><body>Bad gateway</body></html>"));
        List<Throwable> crashes = TestHost.crashes();
        StartApp.takeTasks();
        RouteFinderActivity a = open(null);
        a.findViewById(R.id.to).performClick();
        search(a, "Драмтеатр");

        // The geocoder request must have been made; afterwards no crash may be recorded and the
        // list must still hold the matching stop.
        assertTrue(StartApp.host(() -> !StartApp.busy() && server.requests().stream().anyMatch(r -> r.startsWith("GET /busrouter/geocode/")), 10000));
        assertEquals(List.of(), crashes);
        assertEquals(List.of("Драмтеатр"), titles(a));
    }

    @Test
    public void tutorialLeadsFromATappedStopThroughTheFabToAJourney() {
        RouteFinderActivity a = open(null);
        // The tutorial sheet is expanded on first open; Yes starts it.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, a.getTutorialBottom().getState());
        a.findViewById(R.id.yes).performClick();
        idle(2100);
        assertTrue(prompted(a, "Выберите остановку на карте"));

        // The user pans to a stop of their own choice.
        a.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.1522, 65.5500), 16));
        // Pending tasks finish first, so marker() finds the stop's marker on the map.
        TestHost.awaitTasks();
        a.getMap().performMarkerClick(marker(a, "Драмтеатр", "ул. Республики"));
        idle(600);
        TestHost.awaitTasks();
        // Tapping the stop expands the info sheet titled with its name and shows the next tutorial
        // prompt.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, a.getInfoBottom().getState());
        assertEquals("Драмтеатр", text(a, R.id.info_title));
        assertTrue(prompted(a, "Теперь вы можете проложить проезд до указанной точки или остановки"));

        // A tap on the map closes the stop's window and sheet; a new tap on the stop brings both back.
        a.getMap().performMapClick(new LatLng(57.15, 65.54));
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, a.getInfoBottom().getState());
        a.getMap().performMarkerClick(marker(a, "Драмтеатр", "ул. Республики"));
        idle(1000);
        // With the stop selected again the find-route button is visible; tapping it makes the stop
        // the destination.
        assertEquals(View.VISIBLE, a.getFindRouteButton().getVisibility());
        a.getFindRouteButton().performClick();
        assertEquals("Драмтеатр", text(a, R.id.to));

        pick(a, R.id.from, "вокз", "Ж/д вокзал");
        awaitSearch(a);
        // The journey found from the tapped stop gives the same two options as the search test.
        assertEquals(2, a.getPager().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "fa")
    public void searchPanelShowsHistoryClearsAndSwaps() {
        // On a phone set to Persian, whose digits are not ASCII.
        RouteFinderActivity a = open(null);
        pick(a, R.id.from, "вокз", "Ж/д вокзал");
        pick(a, R.id.to, "Драм", "Драмтеатр");
        awaitSearch(a);

        // The panel lists history most recent first: Драмтеатр was picked after Ж/д вокзал, so it
        // comes first.
        a.findViewById(R.id.from).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_layout).getVisibility());
        assertEquals("Откуда поедем?", text(a, R.id.direction_text));
        assertEquals(List.of("Драмтеатр", "Ж/д вокзал"), titles(a));
        search(a, "Цвет");
        // A query replaces the history with search results.
        assertEquals(List.of("Цветной бульвар"), titles(a));
        a.findViewById(R.id.clear).performClick();
        assertEquals(List.of("Драмтеатр", "Ж/д вокзал"), titles(a));
        // Clearing restores the history and disables the clear button until there is text again.
        assertFalse(a.findViewById(R.id.clear).isEnabled());
        // Back closes the search panel while the activity stays open.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.search_layout).getVisibility());

        // Swap exchanges the two ends; the markers keep their roles, start and end, and take the
        // names of their new places.
        a.findViewById(R.id.swap).performClick();
        assertEquals("Драмтеатр", text(a, R.id.from));
        assertEquals("Ж/д вокзал", text(a, R.id.to));
        // The moved markers take the names of their new places.
        assertNotNull(marker(a, "Драмтеатр", "Начало пути"));
        assertNotNull(marker(a, "Ж/д вокзал", "Конечный пункт"));
        awaitSearch(a);
        // The new search starts from the swapped origin.
        assertEquals("Драмтеатр", RouteFinderActivity.getPath(0).pathParts.get(0).getTitle());
    }

    /*----------------------------------------------------------------------------------------------------------------*/

    private RouteFinderActivity open(Intent intent) {
        // A null intent opens the finder as a plain launch; the map arrives asynchronously, hence
        // the wait.
        RouteFinderActivity a = Robolectric.buildActivity(RouteFinderActivity.class, intent).setup().get();
        TestHost.await(() -> a.getMap() != null);
        return a;
    }

    /** Opens the search for a field, types, and taps the row with the title once it is listed. */
    private static void pick(RouteFinderActivity a, int field, String query, String title) {
        a.findViewById(field).performClick();
        search(a, query);
        // The row's adapter position is the title's index in the adapter, so the list is laid out
        // first or its holder would not exist.
        TestHost.await(() -> titles(a).contains(title));
        RecyclerView list = a.findViewById(R.id.search_list);
        layout(list);
        list.findViewHolderForAdapterPosition(titles(a).indexOf(title)).itemView.performClick();
    }

    private static void search(RouteFinderActivity a, String query) {
        // Only sets the text of the panel's EditText.
        TextView input = ((android.support.design.widget.TextInputLayout) a.findViewById(R.id.search_input_layout)).getEditText();
        input.setText(query);
    }

    private static List<String> titles(RouteFinderActivity a) {
        // Titles in adapter order, i.e. in the order the list shows them.
        GeocodeAdapter adapter = a.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).getTitle());
        return titles;
    }

    /** Waits for the journey request that the last pick started. */
    private static void awaitSearch(RouteFinderActivity a) {
        // The search counts as finished once the progress view is GONE.
        TestHost.await(() -> a.getProgress().getVisibility() == View.GONE);
    }

    private static void layout(View view) {
        // Exactly 1080 px wide, at most 1920 px high; the view is then laid out at the height it
        // measured.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    private static List<String> texts(View root, int id) {
        // Depth-first walk, root before children, so texts come out in view-tree order.
        List<String> texts = new ArrayList<>();
        if (root.getId() == id && root instanceof TextView)
            texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return texts;
    }

    private static String text(RouteFinderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Marker marker(RouteFinderActivity a, String title, String snippet) {
        for (Marker marker : a.getMap().getMarkers())
            if (title.equals(marker.getTitle()) && snippet.equals(marker.getSnippet()))
                return marker;
        return null;
    }

    private static boolean prompted(RouteFinderActivity a, String text) {
        // Passing View.NO_ID matches every TextView without an id, so a prompt counts only if its
        // TextView has none.
        return texts(a.findViewById(android.R.id.content), View.NO_ID).contains(text);
    }

    /** The text of the app's last toast, which carries its own view. */
    private static String toast() {
        // Null when no toast has been shown; otherwise the text of the toast_text view inside the
        // toast's custom view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
