package com.lanvoza.transport.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.lanvoza.transport.R;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Route;

/**
 * Map of a route with its vehicles live, of a stop, or of a route centred on one of its stops.
 * Opened with a "route" id, a "checkpoint" id, or both.
 */
public class RouteCheckpointActivity extends MapBaseActivity {

    private Route route;
    private Checkpoint checkpoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_checkpoint);

        // An id of 0 means the extra was not sent.
        int routeID = getIntent().getIntExtra("route", 0);
        int checkpointID = getIntent().getIntExtra("checkpoint", 0);
        // Without a route id the route stays null, and onMapReady and onResume then leave the
        // route out.
        if (routeID != 0) route = Route.get(routeID, getApplicationContext());
        if (checkpointID != 0) checkpoint = Checkpoint.get(checkpointID, getApplicationContext());

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later and reads route and checkpoint, so both are set before this call.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // The route's stops include the given one, so the stop is drawn on its own only without
        // a route; the camera goes to the stop whenever there is one.
        if (route != null) {
            route.draw(getMap(), getApplicationContext());
            route.drawCheckpoints(getMap(), getApplicationContext());
            if (checkpoint == null) route.show(getMap(), getApplicationContext());
        }
        if (checkpoint != null) {
            if (route == null) checkpoint.draw(getMap(), getApplicationContext());
            checkpoint.show(getMap(), getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Live marks are asked only for a route. This is done on every resume and paired with
        // stopTask in onPause, so it runs only while the screen is visible.
        if (route != null) getMarks(0, route);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MapActivity handles the shared map menu first; super gets only the items it does not
        // handle.
        return MapActivity.onMapMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
