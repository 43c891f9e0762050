/*
 * Shows the city map with markers for stops and card top-up terminals in the visible area.
 * onCreate asks the map fragment for the map. onMapReady then wires info-window clicks and centres
 * on a terminal when one is given by id. Each time the camera settles, onCameraIdle hands
 * MarksPrepareTask two marker sources, one for stops and one for terminals. Only stop info windows
 * lead anywhere, to the stop screen. The menu handler is static and package-visible, and takes the
 * activity as a parameter.
 */
package com.lanvoza.transport.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.LegendAdapter;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * The city map: stops and card top-up terminals inside the view. Opened with a "terminal" id, it
 * centres on that terminal.
 */
public class MapActivity extends MapBaseActivity implements GoogleMap.OnInfoWindowClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The rest of the setup waits for onMapReady, which the map calls back on this activity.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map object goes to the base class first, and everything below reaches it through
        // getMap.
        super.onMapReady(googleMap);
        getMap().setOnInfoWindowClickListener(this);

        // An id of 0 means the map was opened without a terminal.
        int terminalID = getIntent().getIntExtra("terminal", 0);
        if (terminalID != 0) {
            // A terminal id that is not in the database is skipped without error.
            Terminal terminal = TransportDBHelper.getInstance(getApplicationContext()).getTerminal(terminalID);
            if (terminal != null) terminal.show(getMap());
        }
    }

    @Override
    public void onCameraIdle() {
        super.onCameraIdle();

        // Both sources are built anew each time the camera stops. Each one turns the bounds it is
        // given into markers from the database.
        List<MarkerSource> sources = new ArrayList<>();

        sources.add(new MarkerSource() {
            @Override
            List<MarkerInterface> getMarkers(LatLngBounds bounds) {
                // The list is copied into a List<MarkerInterface> because Java generics do not
                // allow a list of Checkpoint to be returned as a list of MarkerInterface.
                return new ArrayList<MarkerInterface>(DataDistributor.getCheckpoints(bounds, getApplicationContext()));
            }
        });
        sources.add(new MarkerSource() {
            @Override
            List<MarkerInterface> getMarkers(LatLngBounds bounds) {
                return new ArrayList<MarkerInterface>(TransportDBHelper.getInstance(getApplicationContext()).getTerminals(bounds));
            }
        });

        new MarksPrepareTask(sources).execute();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Object object = getObject(marker);
        // Tapping a terminal's info window does nothing.
        if (object instanceof Checkpoint) {
            ((Checkpoint) object).segue(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the shared handler does not recognise fall through to the default handling.
        return onMapMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * The menu of the map screens: the feed, and the map legend in a dialog.
     */
    static boolean onMapMenuItemSelected(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tape:
                activity.startActivity(new Intent(activity, MainActivity.class));
                return true;
            case R.id.action_legend:
                // The legend list is built fresh for each dialog.
                RecyclerView legend = new RecyclerView(activity);
                legend.setLayoutManager(new LinearLayoutManager(activity));
                legend.setAdapter(new LegendAdapter(activity));
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.legend)
                        .setView(legend)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
        }
        // False tells the caller that the item was not handled here.
        return false;
    }
}
