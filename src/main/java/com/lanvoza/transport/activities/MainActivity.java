/*
 * Builds the app's main feed as a sectioned grid list: favourites with their times, saved cards,
 * stops and terminals near the last known location, news, traffic-light outages and fixed
 * contacts. notifyUpdate rebuilds the whole list from the database and user settings on every
 * call. onCreate, onResume and each background task (data sync, schedules, predictions, extra
 * data, location) call it when they finish, so every finished task shows up through a full
 * rebuild. The location is loaded only once the fine-location permission is held or granted. Taps
 * are dispatched by the type of the tapped item.
 */
package com.lanvoza.transport.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.TaskResult;
import com.lanvoza.transport.adapters.MainAdapter;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.listeners.ItemClickSupport;
import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.Terminal;
import com.lanvoza.transport.models.TrafficLightShutdown;
import com.lanvoza.transport.models.meta.ButtonDescription;
import com.lanvoza.transport.models.meta.Contact;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.models.meta.Header;
import com.lanvoza.transport.models.meta.ShutdownDate;
import com.lanvoza.transport.tasks.AdditionalDataTask;
import com.lanvoza.transport.tasks.PredictionsTask;
import com.lanvoza.transport.tasks.ScheduleTimesRequest;
import com.lanvoza.transport.tasks.UpdateTask;
import com.lanvoza.transport.tasks.getLastLocationTask;
import com.lanvoza.transport.ui.SimpleItemTouchHelperCallback;
import com.lanvoza.transport.util.Device;
import com.lanvoza.transport.util.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The feed ("лента"), the launcher: favourites with their next times, cards, stops and terminals
 * near the device, news, traffic-light outages and contacts. Syncs the data when it is stale.
 */
public class MainActivity extends Activity implements ItemClickSupport.OnItemClickListener {

    /**
     * Request code that ties the answer in onRequestPermissionsResult to the request made in
     * onCreate.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Fixed rows for the last section. The list has three entries, so that section never shows its
     * empty row.
     */
    private final List<Contact> contacts = Arrays.asList(
            new Contact("+7 (000) 000-00-00", "Диспетчерская служба", Contact.ContactType.PHONE),
            new Contact("info@city-transit.example", "Обращения и предложения", Contact.ContactType.EMAIL),
            new Contact("https://city-transit.example/", "Сайт", Contact.ContactType.WEBSITE));

    private MainAdapter adapter;
    /**
     * Set in onCreate and null before it.
     */
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        container = findViewById(R.id.container);

        RecyclerView list = findViewById(R.id.list);
        // Times take one cell of the grid, every other row the whole width, as on the route screen.
        GridLayoutManager layoutManager = new GridLayoutManager(this, AppConstants.timeCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getAdapter().getItemViewType(position);
                return type == ViewType.SCHEDULE || type == ViewType.PREDICTION ? 1 : AppConstants.timeCount;
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(getAdapter());
        new ItemTouchHelper(new SimpleItemTouchHelperCallback(getAdapter())).attachToRecyclerView(list);
        // Taps go to onItemClicked, which maps the position back to an item in the adapter's list.
        ItemClickSupport.addTo(list).setOnItemClickListener(this);

        // The sync runs only when the user's data is not marked as current. The feed is rebuilt
        // after the base onPostExecute has run.
        if (!User.getCurrentUser().isDataUpdated(this)) {
            new UpdateTask(this) {
                @Override
                protected void onPostExecute(TaskResult<Void> result) {
                    super.onPostExecute(result);
                    notifyUpdate();
                }
            }.execute();
        }
        // If the permission is already held, the location loads at once. Otherwise loading waits
        // for the user's answer to the request.
        if (Device.getCurrentDevice().checkPermission(this)) {
            loadLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites may have changed on another screen; their times are fetched anew.
        notifyUpdate();
        // Each task below rebuilds the whole feed when it finishes, so a single resume can rebuild
        // it once per task.
        new ScheduleTimesRequest(this) {
            @Override
            protected void onPostExecute(List<ScheduleTime> result) {
                notifyUpdate();
            }
        }.execute();
        new PredictionsTask(this) {
            @Override
            protected void onPostExecute(List<PredictionTime> predictionTimes) {
                notifyUpdate();
            }
        }.execute();
        // Extra data is fetched only while outages are shown, the same setting that adds the
        // outage section in notifyUpdate.
        if (User.getCurrentUser().showShutdowns(this)) {
            new AdditionalDataTask(this) {
                @Override
                protected void onPostExecute(Void s) {
                    super.onPostExecute(s);
                    notifyUpdate();
                }
            }.execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code counts, and only when the first result is a grant. A denial or an
        // empty result starts no location task.
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLocation();
        }
    }

    private void loadLocation() {
        new getLastLocationTask(this) {
            @Override
            protected void onPostExecute(Void result) {
                notifyUpdate();
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The route finder entry is hidden unless the device setting enables it.
        menu.findItem(R.id.action_route_finder).setVisible(Device.getCurrentDevice().isRouteFinderEnabled(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_map:
                startActivity(new Intent(this, MapActivity.class));
                return true;
            case R.id.action_route_finder:
                startActivity(new Intent(this, RouteFinderActivity.class));
                return true;
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public MainAdapter getAdapter() {
        if (adapter == null) {
            // No drag listener: a drag started at the first touch of a favourite could never turn
            // into a swipe, which removes it. The touch helper starts a drag after a long press.
            adapter = new MainAdapter(this, null);
        }
        return adapter;
    }

    /**
     * The view the undo snackbar of a removed favourite is shown in.
     */
    public View getContainer() {
        return container;
    }

    /**
     * Builds the feed anew from the database and hands it to the adapter.
     */
    public void notifyUpdate() {
        User user = User.getCurrentUser();
        TransportDBHelper db = TransportDBHelper.getInstance(getApplicationContext());
        List<Object> list = new ArrayList<>();

        // Read once per build and captured by the header button. The button writes the opposite
        // value and rebuilds, so each tap flips between folded and unfolded.
        final boolean minimized = user.isFavoritesMinimized(this);
        List<Object> favorites = new ArrayList<>();
        String now = DateTime.now().toString("HH:mm");
        for (Favorite favorite : db.getFavorites()) {
            favorites.add(favorite);
            // Folded favourites show only their own rows, and no times are looked up for them.
            if (!minimized) {
                List<PredictionTime> predictions = favorite.getPredictions(this);
                Object object = favorite.getObject(this);
                // Planned times exist only for favourites whose object is a route at a stop, but
                // every favourite gets its predictions, after any planned times. For example, with
                // 2 predictions, 8 − 2 = 6 planned times are asked for.
                if (object instanceof SimpleRouteCheckpoint) {
                    favorites.addAll(((SimpleRouteCheckpoint) object).getSchedules(
                            AppConstants.timeCount * AppConstants.timesRow - predictions.size(), now, this));
                }
                favorites.addAll(predictions);
            }
        }
        // The icon and its description name the action a tap will take: unfold when folded, fold
        // when open.
        addSection(list, new Header("Избранное", new ButtonDescription(
                ContextCompat.getDrawable(this, minimized ? R.drawable.ic_unfold : R.drawable.ic_fold),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        User.getCurrentUser().setFavoritesMinimized(MainActivity.this, !minimized);
                        notifyUpdate();
                    }
                }, minimized ? "Развернуть избранное" : "Свернуть избранное")), favorites, "Нет избранного");

        if (user.showCards(this)) {
            addSection(list, new Header("Карты", new ButtonDescription(ContextCompat.getDrawable(this, R.drawable.ic_add),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CardActivity.showAddDialog(MainActivity.this);
                        }
                    }, "Добавить карту")), DataDistributor.getCards(this), "Нет карт");
        }

        Location location = Device.getCurrentDevice().getLocation(this);
        List<Object> nearby = new ArrayList<>();
        // Stops and terminals each take up to the nearby quantity, so this section can hold twice
        // that many rows, with stops first.
        nearby.addAll(DataDistributor.getCheckpoints(location, this, user.getNearbyQuantity(this)));
        nearby.addAll(db.getTerminals(location, user.getNearbyQuantity(this)));
        // With no location, the empty row says the location is unknown rather than that nothing is
        // near.
        addSection(list, new Header("Рядом"), nearby, location == null ? "Местоположение неизвестно" : "Рядом ничего нет");

        if (user.showNews(this)) {
            addSection(list, new Header("Новости"), db.getNewsEntries(user.getNewsQuantity(this)), "Нет новостей");
        }

        if (user.showShutdowns(this)) {
            List<Object> shutdowns = new ArrayList<>();
            // Each date row is followed by its own shutdowns, so outages appear grouped under
            // their dates.
            for (ShutdownDate date : db.getGroupedShutdowns(user.getTrafficlightQuantity(this))) {
                shutdowns.add(date);
                shutdowns.addAll(date.getShutdowns());
            }
            addSection(list, new Header("Отключения светофоров"), shutdowns, "Нет отключений светофоров");
        }

        // The empty title is null here; it would only be used if the contact list were empty.
        addSection(list, new Header("Контакты"), contacts, null);

        // The adapter receives a whole new list each time, and nothing from the previous build is
        // reused.
        getAdapter().setList(list);
    }

    /**
     * A header over the items, or over a row saying that there are none.
     */
    private static void addSection(List<Object> list, Header header, List<?> items, String emptyTitle) {
        // The header is added even when there are no items, so every section that is shown keeps
        // its title.
        list.add(header);
        if (items.isEmpty()) {
            list.add(new EmptyObject(emptyTitle));
        } else {
            list.addAll(items);
        }
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // A position outside the current list, such as a negative one, is ignored.
        if (position < 0 || position >= getAdapter().getList().size()) {
            return;
        }
        // Only the types below react to a tap. Headers, empty rows, time cells and date rows do
        // nothing.
        Object object = getAdapter().getList().get(position);
        if (object instanceof Favorite) {
            ((Favorite) object).segueToObject(this);
        } else if (object instanceof Card) {
            ((Card) object).segue(this);
        } else if (object instanceof Checkpoint) {
            ((Checkpoint) object).segue(this);
        } else if (object instanceof Terminal) {
            ((Terminal) object).segueToMap(this);
        } else if (object instanceof NewsEntry) {
            // News and outages open their links through Device, while contacts act according to
            // their own type.
            Device.getCurrentDevice().openWebsite(this, ((NewsEntry) object).getLink());
        } else if (object instanceof TrafficLightShutdown) {
            Device.getCurrentDevice().openWebsite(this, ((TrafficLightShutdown) object).url());
        } else if (object instanceof Contact) {
            ((Contact) object).contact(this);
        }
    }
}
