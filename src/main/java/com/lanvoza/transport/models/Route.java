/*
 * A transit route built on TransportBase, with an id, a name and a description. Its checkpoints,
 * route sequences, polyline points, bounds, directions and forward and backward route checkpoints
 * are each loaded on first request from TransportDBHelper or DataDistributor and cached on the
 * instance. draw adds each sequence's drawing to the map and keeps it in getDrawings. show
 * animates the camera to the bounds of all points, and segue opens RouteActivity with the id. A
 * parcel carries only id, name and description, so a restored route loads its lists again;
 * equality and hashing use only the id.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanvoza.transport.activities.RouteActivity;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.ObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Route extends TransportBase {

    /**
     * Each list below stays null until its getter first loads it; once a non-null list is loaded,
     * even an empty one, it is reused.
     */
    private List<Checkpoint> checkpoints;
    private List<SimpleRouteCheckpoint> simpleRouteCheckpoints;
    private String description;
    private List<Direction> directions;
    private List<LatLng> points;
    private LatLngBounds bounds;
    private List<RouteSequence> routeSequences;

    private List<RouteCheckpoint> forwardRouteCheckpoints;
    private List<RouteCheckpoint> backwardRouteCheckpoints;



    public Route() { }

    public Route(int id, String name, String description) {
        super(id, name);
        this.description = description;
    }

    /**
     * Reads id, name, then description, the same order writeToParcel writes them; changing one
     * order without the other would mix up the fields.
     */
    public Route(Parcel in) {
        super(in.readInt(), in.readString());
        description = in.readString();
    }

    /**
     * Takes the first entry of the backward list; an empty list gives null.
     */
    Checkpoint getLastCheckpoint(Context context) {
        if (getBackwardRouteCheckpoints(context).size() > 0)
            return getBackwardRouteCheckpoints(context).get(0).getCheckpoint(context);
        return null;
    }

    /**
     * Takes the first entry of the forward list; an empty list gives null.
     */
    Checkpoint getFirstCheckpoint(Context context) {
        if (getForwardRouteCheckpoints(context).size() > 0)
            return getForwardRouteCheckpoints(context).get(0).getCheckpoint(context);
        return null;
    }

    public List<SimpleRouteCheckpoint> getSimpleRouteCheckpoints(Context context) {
        if (simpleRouteCheckpoints == null) {
            simpleRouteCheckpoints = TransportDBHelper.getInstance(context).getSimpleRouteCheckpoints(this);
        }
        return simpleRouteCheckpoints;
    }

    public static Route get(int id, Context context) {
        return TransportDBHelper.getInstance(context).getRoute(id);
    }

    public List<Checkpoint> getCheckpoints(Context context) {
        if (checkpoints == null) {
            checkpoints = TransportDBHelper.getInstance(context).getCheckpoints(this);
        }
        return checkpoints;
    }

    /**
     * Points are computed once from the cached route sequences and kept.
     */
    private List<LatLng> getPoints(Context context) {
        if (points == null) {
            points = extractPoints(getRouteSequences(context));
        }
        return points;
    }

    private List<RouteSequence> getRouteSequences(Context context) {
        if (routeSequences == null) {
            routeSequences = TransportDBHelper.getInstance(context).getRouteSequences(this);
        }
        return routeSequences;
    }
    /**
     * Bounds stay null when the route has no points, since LatLngBounds.Builder.build throws on an
     * empty builder; that null is not cached, so the check runs again next time.
     */
    private LatLngBounds getBounds(Context context) {
        if (bounds == null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng point: getPoints(context)) {
                boundsBuilder.include(point);
            }

            if (getPoints(context).size() > 0) {
                bounds = boundsBuilder.build();
            }
        }
        return bounds;
    }

    /**
     * true asks DataDistributor for the forward list, false for the backward one.
     */
    public List<RouteCheckpoint> getForwardRouteCheckpoints(Context context) {
        if (forwardRouteCheckpoints == null)
            forwardRouteCheckpoints = DataDistributor.getRouteCheckpoints(this, true, context);
        return forwardRouteCheckpoints;
    }

    public List<RouteCheckpoint> getBackwardRouteCheckpoints(Context context) {
        if (backwardRouteCheckpoints == null)
            backwardRouteCheckpoints = DataDistributor.getRouteCheckpoints(this, false, context);
        return backwardRouteCheckpoints;
    }

    /**
     * Concatenates points in sequence order; e.g. sequences of 3 and 2 points give 5 points, with
     * the first sequence's points first.
     */
    private List<LatLng> extractPoints(List<RouteSequence> routeSequences) {
        List<LatLng> points = new ArrayList<>();
        for (RouteSequence routeSequence: routeSequences) {
            points.addAll(routeSequence.getPoints());
        }
        return points;
    }



    @Override
    public String getSubtitle() {
        return description;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.ROUTE;
    }

    /**
     * Must keep the same field order as the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {

        @Override
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel);
        }

        @Override
        public Route[] newArray(int i) {
            return new Route[i];
        }
    };

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof Route)) return false;
        return ((Route)object).getID()==getID();
    }

    /**
     * Integer's hash is its value, so id 7 gives 31 + 7 = 38; routes equal by id therefore share a
     * hash.
     */
    @Override
    public int hashCode() {
        int result = 31; // some constant number
        result += Integer.valueOf(this.id).hashCode();
        return result;
    }

    /**
     * Null sequences are skipped.
     */
    @Override
    public void draw(GoogleMap map, Context context) {
        if (getRouteSequences(context) != null) {
            for (RouteSequence rs : getRouteSequences(context)) {
                if (rs != null)
                    getDrawings().add(rs.draw(map));
            }
        }
    }

    /**
     * Adds a fresh marker per checkpoint on every call, so calling it twice puts two markers at
     * each checkpoint.
     */
    public void drawCheckpoints(GoogleMap map, Context context) {

        for (Checkpoint checkpoint : getCheckpoints(context)) {
            getDrawings().add(map.addMarker(checkpoint.getMarkerOptions()));
        }
    }

    @Override
    public void show(GoogleMap map, Context context) {
        // 15 is the padding in pixels around the route bounds; a route without points leaves the
        // camera where it is.
        if (getBounds(context) != null)
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(getBounds(context), 15));
    }

    /**
     * Queries the database on every call; the answer is not cached.
     */
    public boolean hasSecondary(Context context) {
        return TransportDBHelper.getInstance(context).routeHasSecondary(this);
    }

    @Override
    public void segue(Activity context) {
        Intent segue = new Intent(context, RouteActivity.class);
        segue.putExtra("route", getID());
        context.startActivity(segue);
    }

    /**
     * Only the first direction is used. With no directions, or when either end checkpoint is null,
     * only the route number is given.
     */
    @Override
    public String contentDescription(Context context) {
        String description = "";
        List<Direction> routeDirections = getDirections(context);
        if (routeDirections.size() > 0) {
            Direction firstDirection = routeDirections.get(0);
            Checkpoint from = firstDirection.getFirst(context);
            Checkpoint to = firstDirection.getLast(context);
            if (from != null && to != null) {
                description = String.format(Locale.getDefault(),"Маршрут номер %s, проезжает от остановки %s до остановки %s",
                        getTitle(),from.getTitle(), to.getTitle());
            } else {
                description=String.format(Locale.getDefault(), "Маршрут номер %s",getTitle());
            }
        } else {
            description=String.format(Locale.getDefault(), "Маршрут номер %s",getTitle());
        }
        return description;
    }

    /**
     * Builds one Direction per flag from routeDirections, in the order they are returned, and
     * caches the list.
     */
    public List<Direction> getDirections(Context context) {
        if (directions == null) {
            directions = new ArrayList<>();
            for (Boolean forward : TransportDBHelper.getInstance(context).routeDirections(this)) {
                directions.add(new Direction(this, forward));
            }
        }
        return directions;
    }
}
