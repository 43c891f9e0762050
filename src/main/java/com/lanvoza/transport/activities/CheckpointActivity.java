/*
 * Shows one stop, taken from the "checkpoint" int extra, as a grid list: each route through it,
 * followed by its upcoming times in cells. Loading and refreshing go through startTasks of the
 * base class, which runs on every resume and on each pull. notifyUpdate builds the list on a
 * background thread from the database and hands it to the adapter on the main thread. The menu
 * toggles the stop as a favourite, opens the feed, or opens the stop on the route map screen.
 */
package com.lanvoza.transport.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.RouteCheckpointRecycleAdapter;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.ui.SimpleItemDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Stop screen: every route through the stop with its next times, favourite toggle, and refresh
 * through startTasks.
 */
public class CheckpointActivity extends TransportBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lazily created. The span lookup reads view types from this same instance, so it must be the
     * one the list shows.
     */
    private RouteCheckpointRecycleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint);
        setTitle(getTransportBase().getTitle());
        getSupportActionBar().setSubtitle(getTransportBase().getSubtitle());

        RecyclerView list = findViewById(R.id.list);
        // As in a route direction: times fill single cells, route rows and placeholders a row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, AppConstants.timeCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getAdapter().getItemViewType(position);
                // For example, a route row at position 0 fills all four spans of its row, and the
                // next four time cells share the following row.
                return type == ViewType.SCHEDULE || type == ViewType.PREDICTION ? 1 : AppConstants.timeCount;
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(getAdapter());
        list.addItemDecoration(new SimpleItemDividerDecoration(this));
        // Shows what the database already holds before the tasks started in onResume finish.
        notifyUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only the first, so times are fetched again each
        // time the user comes back.
        startTasks(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs every time the screen stops, including when another activity opens over it.
        // Whatever deleteFutureSchedules removes is therefore gone before the next resume reloads
        // through startTasks.
        TransportDBHelper.getInstance(getApplicationContext()).deleteFutureSchedules();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_menu, menu);
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);

        // A non-null Favorite means the stop is saved. The item then offers the action that
        // reverses the current state.
        if (Favorite.get(getTransportBase(), getApplicationContext()) != null) {
            favoriteItem.setTitle(getString(R.string.delete_favorite));
            favoriteItem.setIcon(R.drawable.favorite_filled);
        } else {
            favoriteItem.setTitle(getString(R.string.add_favorite));
            favoriteItem.setIcon(R.drawable.favorite_bordered);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_favorite:
                Favorite favorite = Favorite.get(getTransportBase(), getApplicationContext());
                // The favourite is looked up again on each tap rather than cached, so the toggle
                // follows what is stored.
                if (favorite != null) {
                    favorite.delete(getApplicationContext());
                    menuItem.setTitle(getString(R.string.add_favorite));
                    menuItem.setIcon(R.drawable.favorite_bordered);
                    new CustomToast("Остановка удалена из избранного", CheckpointActivity.this).show();
                } else {
                    menuItem.setTitle(getString(R.string.delete_favorite));
                    menuItem.setIcon(R.drawable.favorite_filled);
                    // The cast holds because getTransportBase on this screen only loads a
                    // Checkpoint.
                    new Favorite((Checkpoint) getTransportBase(), getApplicationContext()).save(getApplicationContext());
                    new CustomToast("Остановка добавлена в избранное", CheckpointActivity.this).show();
                }
                break;
            case R.id.action_tape:
                startActivity(new Intent(CheckpointActivity.this, MainActivity.class));
                break;
            case R.id.action_map:
                // The map screen receives the stop's id under the same "checkpoint" key this
                // screen reads.
                Intent intent = new Intent(CheckpointActivity.this, RouteCheckpointActivity.class);
                intent.putExtra("checkpoint", getTransportBase().getID());
                startActivity(intent);
                break;
        }

        return false;
    }

    public RouteCheckpointRecycleAdapter getAdapter() {
        if (adapter == null) {
            adapter = new RouteCheckpointRecycleAdapter(this);
        }
        return adapter;
    }

    @Override
    public TransportBase getTransportBase() {
        if (transportBase == null) {
            // Loaded once from the "checkpoint" extra and then reused. getExtras must be non-null,
            // so this screen needs its intent extras.
            transportBase = Checkpoint.get(getIntent().getExtras().getInt("checkpoint"), getApplicationContext());
        }

        return transportBase;
    }

    @Override
    public SwipeRefreshLayout getRefresh() {
        if (refresh == null) {
            // The view is found and the listener attached on first use, so pulls reach onRefresh
            // only after something has called getRefresh.
            refresh = findViewById(R.id.refresh);
            refresh.setOnRefreshListener(this);
        }

        return refresh;
    }

    /**
     * Each route through the stop, followed by its next predicted and planned times, or by a
     * placeholder with a button to the full schedule when none are left today.
     */
    private List<Object> getList() {
        List<Object> list = new ArrayList<>();
        // The current time as HH:mm, for example 14:05. The same value is passed to getSchedules
        // for every route in this build of the list.
        String now = DateTime.now().toString("HH:mm");
        for (final SimpleRouteCheckpoint simpleRouteCheckpoint : ((Checkpoint) getTransportBase()).getSimpleRouteCheckpoints(this)) {
            list.add(simpleRouteCheckpoint);
            // A route without times gets only its own row, with neither times nor a placeholder.
            if (simpleRouteCheckpoint.hasTimes(this)) {
                List<PredictionTime> predictionTimes = simpleRouteCheckpoint.getPredictions(this, 3);
                // The eight cells of two rows (timeCount 4 × timesRow 2) are shared. With 3
                // predictions, 5 planned times are asked for; with none, all 8.
                List<ScheduleTime> scheduleTimes = simpleRouteCheckpoint.getSchedules(AppConstants.timeCount * AppConstants.timesRow - predictionTimes.size(), now, this);
                if (scheduleTimes.size() + predictionTimes.size() > 0) {
                    // Planned times are listed before predictions.
                    list.addAll(scheduleTimes);
                    list.addAll(predictionTimes);
                } else {
                    // The placeholder's button, labelled "Расписание", opens this route's full
                    // schedule.
                    list.add(new EmptyObject(getString(R.string.times_empty), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            simpleRouteCheckpoint.segueToSchedule(CheckpointActivity.this);
                        }
                    }, "Расписание"));
                }
            }
        }
        return list;
    }

    @Override
    public void notifyUpdate() {
        new AsyncTask<Void, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(Void... voids) {
                return getList();
            }

            @Override
            protected void onPostExecute(List<Object> list) {
                getAdapter().setList(list);
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        startTasks(getApplicationContext());
    }
}
