/*
 * Base screen for map activities. When the map is ready it applies the user's tile layer and moves
 * the camera to the device location or a fixed center. On each camera stop it clamps the zoom and
 * pulls the view back inside a fixed box. Vehicle markers come from a polling loop: getMarks arms
 * a Timer, the Timer calls startTaskMarks, and the MarksTask result creates or moves one marker
 * per car ID before calling getMarks again. Static markers pass from MarkerSource lists through
 * MarksPrepareTask, which adds new ones, prunes off-screen ones and keeps markers,
 * markerInterfaces and objectHashMap in step. Polling only proceeds while isActive is set, between
 * onResume and onPause.
 */
package com.lanvoza.transport.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.MarkerInfoAdapter;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.map.LatLngInterpolator;
import com.lanvoza.transport.map.MarkerAnimation;
import com.lanvoza.transport.map.OfflineTileProvider;
import com.lanvoza.transport.models.Mark;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.tasks.MarksTask;
import com.lanvoza.transport.util.Device;
import com.lanvoza.transport.util.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the map-ready, camera-idle and long-click listener, so every callback
 * works directly on the fields below; the long-click handler does nothing here.
 */
public abstract class MapBaseActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapLongClickListener {
    /**
     * The objects of this screen's markers; removeMarker takes a marker's entry out with it.
     */
    private HashMap<Marker, MarkerInterface> objectHashMap = new HashMap<>();
    /**
     * Markers placed by MarksPrepareTask, kept parallel to markerInterfaces and objectHashMap so
     * that pruning can walk this list alone and then clear the other two through removeMarker.
     */
    public List<Marker> markers = new ArrayList<>();
    /**
     * Objects that already have a marker; MarksPrepareTask skips any candidate this list contains,
     * so MarkerInterface equality decides what counts as already shown.
     */
    private List<MarkerInterface> markerInterfaces = new ArrayList<>();
    private GoogleMap map;
    /**
     * Box that the center of the visible region must stay inside; onCameraIdle animates back to
     * center as soon as it leaves.
     */
    private final LatLngBounds bounds = new LatLngBounds(new LatLng(56.06239, 64.268402), new LatLng(58.275331, 67.019592));
    private final LatLng center = new LatLng(57.146960113233, 65.548178937072);
    private Device device;
    /**
     * Vehicle markers keyed by car ID, so a later poll for the same car moves its existing marker
     * instead of adding a second one.
     */
    private SparseArray<Marker> markMarkerHashMap = new SparseArray<>();
    /**
     * One interpolator is shared by every vehicle animation started in startTaskMarks.
     */
    private LatLngInterpolator.LinearFixed interpolator = new LatLngInterpolator.LinearFixed();
    private Snackbar error;
    private Timer timer;
    private MarksTask task;
    private LinearLayout container;
    /**
     * startTaskMarks checks this flag, so after onPause the next timer tick starts no task and the
     * poll loop ends until something calls getMarks again.
     */
    private boolean isActive;

    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Below Android Q the map keeps its default info windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            map.setInfoWindowAdapter(new MarkerInfoAdapter(this));
        }

        TileProvider tileProvider = User.getCurrentUser().getLayerType(getApplicationContext());

        // A non-null provider replaces the base map: MAP_TYPE_NONE hides the built-in tiles so
        // that only the overlay is drawn.
        if (tileProvider != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }

        map.setOnCameraIdleListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMapLongClickListener(this);
        map.setOnCameraIdleListener(this);

        final LatLng latlng = getDevice().getLatLng(getApplicationContext());
        // Both branches open at zoom 15; without a stored device location the camera goes to the
        // center of AppConstants.TYUMEN instead.
        if (getDevice().getLocation(getApplicationContext()) != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(AppConstants.TYUMEN.getCenter(), 15));
        }

        // The my-location layer is turned on only when the permission is held and location
        // services are enabled.
        if (getDevice().checkPermission(getApplicationContext())) {
            if (getDevice().isLocationServicesEnabled(getApplicationContext())) {
                map.setMyLocationEnabled(true);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    public void onCameraIdle() {
        boolean offlineMap;
        offlineMap = User.getCurrentUser().getLayerType(this) instanceof OfflineTileProvider;

        // Allowed zoom range depends on the tile source and layer mode
        float minZoom = 10;
        float maxZoom = 17;

        // Resulting ranges: offline double layer 10–16, offline single layer 11–17, online double
        // layer 10–18, online single layer 11–17.
        if (offlineMap) {
            if (User.getCurrentUser().isDoubleLayerMap(this)) {
                maxZoom = 16;
            } else {
                minZoom = 11;
            }
        } else {
            if (User.getCurrentUser().isDoubleLayerMap(this)) {
                maxZoom = 18;
            } else {
                minZoom = 11;
            }
        }

        float zoom = getMap().getCameraPosition().zoom;
        // The zoom is read once and maxZoom is never below minZoom, so at most one correction
        // runs; for example zoom 19 on an online single layer animates to 17.
        if (zoom > maxZoom) getMap().animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
        if (zoom < minZoom) getMap().animateCamera(CameraUpdateFactory.zoomTo(minZoom));

        // Only the center is tested, so the edges of the view may lie outside the box while no
        // correction happens.
        if (!bounds.contains(getMap().getProjection().getVisibleRegion().latLngBounds.getCenter())) {
            getMap().animateCamera(CameraUpdateFactory.newLatLng(center));
        }
    }


    public LinearLayout getContainer() {
        // The container view is looked up once and cached; the error Snackbar below is anchored to
        // it.
        if (container == null) {
            container = findViewById(R.id.container);
        }
        return container;
    }

    public Snackbar getError() {
        // Created once and indefinite; startTaskMarks shows it after a failed poll and dismisses
        // it after the next successful one.
        if (error == null)
            error = Snackbar.make(getContainer(), "Не удалось получить данные о транспортных средствах", Snackbar.LENGTH_INDEFINITE);
        return error;
    }

    public Object getObject(final Marker marker) {
        return objectHashMap.get(marker);
    }

    public void addObject(final MarkerInterface object) {
        // Markers are added only when the user's station display mode is above 1; the map entry
        // lets getObject resolve a marker back to its object.
        if (User.getCurrentUser().getShowStationMode(getApplicationContext()) > 1)
            objectHashMap.put(getMap().addMarker(object.getMarkerOptions(MapBaseActivity.this)), object);
    }

    /**
     * The marker leaves the map, markerInterfaces and objectHashMap.
     */
    private void removeMarker(Marker marker) {
        // The object is taken from the map first so that the same object can be dropped from
        // markerInterfaces; the markers list is left to the caller, which may be iterating it.
        Object object = objectHashMap.remove(marker);
        markerInterfaces.remove(object);
        marker.remove();
    }

    private void startTaskMarks(final Route route) {
        // Without an active screen or a route no task starts and no new timer is set, so the loop
        // stops here.
        if (isActive && route != null) {
            task = new MarksTask(route, getApplicationContext()) {
                @Override
                protected void onPostExecute(Mark[] marks) {
                    // A null result counts as a failed fetch and takes the error branch below.
                    if (marks != null) {
                        for (Mark mark : marks) {

                            Marker marker = markMarkerHashMap.get(mark.getCarID());

                            try {
                                // First sighting of a car adds its marker, but only when the map
                                // exists and the mark supplies options.
                                if (marker == null && getMap() != null && mark.getMarkerOptions(getApplicationContext()) != null) {
                                    markMarkerHashMap.put(mark.getCarID(), getMap().addMarker(mark.getMarkerOptions(getApplicationContext())));
                                } else {
                                    // Known cars slide to the new location and then get their
                                    // rotation, title and snippet updated.
                                    MarkerAnimation.animateMarker(marker, mark.getLocation(), interpolator);
                                    if(marker != null) {

                                        // An open info window is hidden and shown again around the
                                        // updates so that it redraws with the new title and
                                        // snippet.
                                        boolean infoWindowShown = marker.isInfoWindowShown();

                                        if(infoWindowShown) marker.hideInfoWindow();
                                        marker.setRotation(mark.getAzimuth());
                                        marker.setTitle(mark.getTitle(getApplicationContext()));
                                        marker.setSnippet(mark.getSubtitle());
                                        if(infoWindowShown) marker.showInfoWindow();
                                    }
                                }
                            } catch (NullPointerException exception) {
                                LogManager.logError(exception, "MapBaseActivity::startTaskMarks", getApplicationContext());
                            }
                        }
                        if (getError().isShown()) getError().dismiss();

                        // Success polls again in 8000 ms; failure retries sooner, in 3000 ms.
                        getMarks(8000, route);
                    } else {
                        if (!getError().isShown()) getError().show();

                        getMarks(3000, route);
                    }
                }
            };
            task.execute();
        }
    }

    public void getMarks(int millis, final Route route) {
        // Each call makes a new Timer and cancels the one before, whose thread would stay.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // One-shot timer: the next delay is chosen by the task result, not by a fixed period.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startTaskMarks(route);
            }
        }, millis);
    }

    public void stopTask() {
        // Cancels both the running fetch and the pending timer, so neither can start another
        // round.
        if (task != null) task.cancel(true);
        if (timer != null) timer.cancel();
    }


    public Device getDevice() {
        // Fetched once from Device.getCurrentDevice and reused by onMapReady.
        if (device == null) device = Device.getCurrentDevice();
        return device;
    }

    @Override
    public void onMapLongClick(LatLng latLng) {

    }

    public SparseArray<Marker> getMarkMarkerHashMap() {
        return markMarkerHashMap;
    }

    public void showBounds(final LatLngBounds bounds, final int padding) {
        try {
            // A null map and an IllegalStateException, which newLatLngBounds with padding can
            // throw before the map is laid out, are both logged instead of crashing.
            getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
        } catch (NullPointerException | IllegalStateException exception) {
            LogManager.logError(exception, "RouteFinderActivity::onItemClicked", getApplicationContext());
        }
    }

    public void showCoordinate(final LatLng latLng, int zoom) {
        try {
            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        } catch (NullPointerException exception) {
            LogManager.logError(exception, "MapBaseActivity::showCoordinate", getApplicationContext());
        }
    }

    /**
     * Supplies marker objects for a visible region; MarksPrepareTask queries each source in list
     * order.
     */
    abstract class MarkerSource {
        abstract List<MarkerInterface> getMarkers(LatLngBounds bounds);
    }

    /**
     * Adds markers from the sources for the region visible when the task starts, and removes the
     * ones that fall outside it.
     */
    class MarksPrepareTask extends AsyncTask<Void, Void, List<MarkerInterface>> {
        private List<MarkerSource> sources;
        private LatLngBounds bounds;

        MarksPrepareTask(List<MarkerSource> sources) {
            this.sources = sources;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The visible bounds are captured here on the main thread before the background work,
            // and later pruning uses this same snapshot even if the camera has moved since.
            bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
        }

        @Override
        protected List<MarkerInterface> doInBackground(Void... params) {
            List<MarkerInterface> res = new ArrayList<>();
            for (MarkerSource source : sources) {
                for (MarkerInterface marker : source.getMarkers(bounds)) {
                    // Candidates already in markerInterfaces are dropped, so repeated runs do not
                    // stack duplicate markers.
                    if (!markerInterfaces.contains(marker)) res.add(marker);
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(List<MarkerInterface> markers) {
            super.onPostExecute(markers);
            // Markers appear only above zoom 14; at exactly 14 or with a null result every placed
            // marker is removed.
            if (markers != null && getMap().getCameraPosition().zoom > 14) {
                for (MarkerInterface object : markers) {
                    Marker marker = getMap().addMarker(object.getMarkerOptions(getApplicationContext()));
                    MapBaseActivity.this.markers.add(marker);
                    markerInterfaces.add(object);
                    objectHashMap.put(marker, object);
                }

                List<Marker> hidden = new ArrayList<>();

                // Removal from the markers list is deferred to the second loop, because removing
                // inside this for-each would break its iterator; removeMarker does not touch this
                // list.
                for (Marker marker : MapBaseActivity.this.markers) {
                    if (!bounds.contains(marker.getPosition())) {
                        hidden.add(marker);
                        removeMarker(marker);
                    }
                }
                for (Marker marker : hidden) {
                    MapBaseActivity.this.markers.remove(marker);
                }
            } else {
                // Below the zoom threshold removeMarker clears the other two collections for every
                // marker, then clear() empties the list.
                for (Marker marker : MapBaseActivity.this.markers) {
                    removeMarker(marker);
                }
                MapBaseActivity.this.markers.clear();
            }
        }
    }

}
