/*
 * Shows one route's departures at one stop, for both directions or for one. onCreate reads the ids
 * and direction from the intent and sets up the grid, then either shows the stored times at once
 * or starts a ScheduleTimesRequest and shows them when it ends; both paths end in showTimes.
 */
package com.lanvoza.transport.activities;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.ScheduleTimeAdapter;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.tasks.ScheduleTimesRequest;

import java.util.List;

/**
 * The day's departures of one route at one stop, grouped by hour. When none are stored for the
 * working date they are loaded from the server first.
 */
public class ScheduleActivity extends Activity {

    private ScheduleTimeAdapter adapter;
    private SimpleRouteCheckpoint simpleRouteCheckpoint;
    // -1 for both directions, 0 backward, 1 forward
    private int forward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        simpleRouteCheckpoint = new SimpleRouteCheckpoint(getIntent().getIntExtra("route", 0), getIntent().getIntExtra("checkpoint", 0));
        // With no "forward" extra, the default -1 makes showTimes take both directions.
        forward = getIntent().getIntExtra("forward", -1);
        setTitle(simpleRouteCheckpoint.getRoute(this).getTitle());
        getSupportActionBar().setSubtitle(simpleRouteCheckpoint.getCheckpoint(this).getTitle());

        adapter = new ScheduleTimeAdapter(this);
        RecyclerView list = findViewById(R.id.list);
        GridLayoutManager layoutManager = new GridLayoutManager(this, AppConstants.timeCount);
        // Hour rows take the whole width, the times of that hour follow in cells.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // An hour row spans all timeCount cells, so it always starts a new line; each time
                // takes one cell. An hour with more times than timeCount wraps them onto further
                // lines before the next hour row.
                return adapter.getItemViewType(position) == ViewType.HOUR ? AppConstants.timeCount : 1;
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        if (simpleRouteCheckpoint.hasTimes(this)) {
            showTimes();
        } else {
            // The request's result list is not used; showTimes reads the times from
            // simpleRouteCheckpoint again once the request ends.
            new ScheduleTimesRequest(simpleRouteCheckpoint, getApplicationContext()) {
                @Override
                protected void onPostExecute(List<ScheduleTime> result) {
                    showTimes();
                }
            }.execute();
        }
    }

    private void showTimes() {
        // A forward of 0 or 1 picks one direction through the two-argument getSchedules; -1 uses
        // the one-argument form for both.
        adapter.setList(forward == -1 ? simpleRouteCheckpoint.getSchedules(this) : simpleRouteCheckpoint.getSchedules(this, forward));
    }
}
