/*
 * Represents one stop at fixed coordinates with a description. It caches each derived value on
 * first use: LatLng, Location, map marker options, route links from TransportDBHelper, and the
 * routes built from those links. The stop can draw itself on a GoogleMap, centre the camera on
 * itself, measure its distance to the device, and open CheckpointActivity or RouteFinderActivity
 * with its id. It also travels as a Parcelable. Equality and hashing use the id alone.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.lanvoza.transport.R;
import com.lanvoza.transport.activities.CheckpointActivity;
import com.lanvoza.transport.activities.RouteFinderActivity;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.interfaces.CoordinateInterface;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.interfaces.Geocode;
import com.lanvoza.transport.util.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Checkpoint extends TransportBase implements Geocode, CoordinateInterface, MarkerInterface {
    /**
     * Source for every cached coordinate object; nothing shown changes them after construction, so
     * the caches never go stale.
     */
    private double lon, lat;
    /**
     * Null until getLocation builds it or a parcel restores it.
     */
    private Location location_;
    private String description;

    private List<SimpleRouteCheckpoint> simpleRouteCheckpoints;
    private List<Route> routes;
    private LatLng latLng;

    private MarkerOptions markerOptions;

    public Checkpoint(int id, String name, String description, double lat, double lon) {
        super(id, name);
        this.description = description;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Leaves lat and lon at 0 and every cache null.
     */
    public Checkpoint() {}

    public void draw(GoogleMap map, Context context) {
        // Reuses the cached options; each call adds one more marker to the map.
        map.addMarker(getMarkerOptions());
    }

    public List<Route> getRoutes(Context context) {
        if (routes == null) {
            // Keeps each route id once, in first-seen order, e.g. links with route ids 5, 7, 5
            // give [5, 7]. That list goes to a single database query.
            List<Integer> routeIDs = new ArrayList<>();
            for (SimpleRouteCheckpoint srcp : getSimpleRouteCheckpoints(context))
                if (!routeIDs.contains(srcp.routeID))
                    routeIDs.add(srcp.routeID);
            routes = TransportDBHelper.getInstance(context).getRoutes(routeIDs);
        }
        return routes;
    }

    public void show(GoogleMap map, Context context) {
        try {
            // Fixed zoom 16. A null map throws NullPointerException, which is logged here and not
            // propagated.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(getCoordinate(), 16));
        } catch (NullPointerException e) {
            LogManager.logError(e, "Checkpoint::show", context);
        }
    }

    public LatLng getCoordinate() {
        if (latLng == null)
            latLng = new LatLng(getLatitude(), getLongitude());
        return latLng;
    }

    public List<PredictionTime> getPredictions(Context context, int limit) {
        // The limit is passed straight to the database helper.
        return TransportDBHelper.getInstance(context).getPredictions(this, limit);
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public static Checkpoint get(int ID, Context context) {
        return TransportDBHelper.getInstance(context).getCheckpoint(ID);
    }

    public MarkerOptions getMarkerOptions() {
        // Built once and shared by every draw call. The 0.5/0.5 anchors centre both the icon and
        // the info window on the coordinate. flat(true) lays the icon on the map surface, and
        // zIndex 8 draws it above markers with a lower z-index.
        if (markerOptions == null)
            markerOptions = new MarkerOptions()
                    .position(getCoordinate())
                    .title(getTitle())
                    .snippet(getSubtitle())
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.station_pic))
                    .infoWindowAnchor(0.5f, 0.5f)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .zIndex(8);
        return markerOptions;
    }

    public List<SimpleRouteCheckpoint> getSimpleRouteCheckpoints(Context context) {
        if (simpleRouteCheckpoints == null)
            simpleRouteCheckpoints = TransportDBHelper.getInstance(context).getSimpleRouteCheckpoints(this);
        return simpleRouteCheckpoints;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them.
     */
    public Checkpoint(Parcel in) {
        // id and name are read first because they feed the superclass constructor. location_ comes
        // back null if it was null when written.
        super(in.readInt(), in.readString());
        description = in.readString();
        location_ = in.readParcelable(Location.class.getClassLoader());
        lat = in.readDouble();
        lon = in.readDouble();
    }

    public Location getLocation() {
        if (location_ == null) {
            // Built from lat/lon with an empty provider name, for callers that need an
            // android.location.Location.
            location_ = new Location("");
            location_.setLatitude(getLatitude());
            location_.setLongitude(getLongitude());
        }
        return location_;
    }

    public String getSubtitle() {
        return description;
    }

    public ObjectType getType() {
        return ObjectType.CHECKPOINT;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Order must match the Parcel constructor: id, name, description, location, lat, lon.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.name);
        out.writeString(this.description);
        // location_ may still be null here if getLocation was never called; writeParcelable
        // records the null.
        out.writeParcelable(location_, flags);
        out.writeDouble(this.lat);
        out.writeDouble(this.lon);
    }

    /**
     * Android finds this public static CREATOR by name to rebuild Checkpoint objects and typed
     * arrays from a parcel.
     */
    public static final Parcelable.Creator<Checkpoint> CREATOR = new Parcelable.Creator<Checkpoint>() {
        public Checkpoint createFromParcel(Parcel in) {
            return new Checkpoint(in);
        }

        public Checkpoint[] newArray(int size) {
            return new Checkpoint[size];
        }
    };

    @Override
    public boolean equals(Object sender) {
        if (this == sender)
            return true;

        if (!(sender instanceof Checkpoint))
            return false;

        Checkpoint obj = (Checkpoint)sender;
        // Only the id matters; two stops with the same id but different names or coordinates are
        // equal.
        if (obj.getID() != this.getID())
            return false;
        return true;
    }

    public Double getDistance(Context context) {
        // Returns the distance in metres from SphericalUtil. It returns null when the device has
        // no position or the computation throws.
        Device currentDevice = Device.getCurrentDevice();
        if (currentDevice.getLatLng(context) != null) {
            try {
                return SphericalUtil.computeDistanceBetween(getCoordinate(), currentDevice.getLatLng(context));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Depends only on id, consistent with equals, e.g. id 12 gives 31 + 12 = 43.
        return 31 + Integer.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return this.getTitle() + " " + this.getSubtitle();
    }

    public Intent getIntent(Context context) {
        // Unlike segue and findRoute, this only builds the intent. The "checkpoint" extra holds
        // the int id.
        Intent intent = new Intent(context, CheckpointActivity.class);
        intent.putExtra("checkpoint", getID());
        return intent;
    }

    public void findRoute(Context context) {
        Intent intent = new Intent(context, RouteFinderActivity.class);
        intent.putExtra("checkpoint", getID());
        context.startActivity(intent);
    }

    public void segue(Activity activity) {
        Intent intent = new Intent(activity, CheckpointActivity.class);
        intent.putExtra("checkpoint", getID());
        activity.startActivity(intent);
    }

    public boolean isAllSchedulesLoadedForToday(Context context) {
        // Delegates to the database helper, which decides whether today's times are present.
        return TransportDBHelper.getInstance(context).isAllTimesLoaded(this, context);
    }

    @Override
    public String contentDescription(Context context) {
        // This local list shadows the routes field. It takes titles in the order getRoutes returns
        // them, joined with ", ".
        List<String> routes = new ArrayList<>();
        for (Route route : getRoutes(context))
            routes.add(route.getTitle());
        return String.format(Locale.getDefault(), "Остановка %s, примерное местоположение %s, на данной остановке проезжают маршруты %s", getTitle(), getSubtitle(), TextUtils.join(", ", routes));
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {
        return getMarkerOptions();
    }
}
