/*
 * Holds one drawn path of a route as a string array of coordinate pairs. The array is parsed into
 * LatLng points on first use. draw adds them to a GoogleMap as a polyline, styled by the primary
 * flag, and keeps the handle so erase can remove it. The owning Route is fetched by ID on first
 * request and cached.
 */
package com.lanvoza.transport.models;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanvoza.transport.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class RouteSequence {

    private static final String PATH_STRING_DELIMETER = ";";

    private int id;
    private int route_id;

    private Route route;

    private boolean primary;

    /**
     * Each element is longitude then latitude, separated by one space; "37.6 55.7" becomes
     * LatLng(55.7, 37.6).
     */
    private String[] path;

    private List<LatLng> points;

    private Polyline polyline;

    public RouteSequence(){}

    public RouteSequence(int id, int route_id, boolean primary, String[] path) {
        this.id = id;
        this.route_id = route_id;
        this.primary = primary;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    List<LatLng> getPoints() {
        // Parsed once and reused on later calls.
        if (this.points == null) {
            this.points = convertStringArrayToPolyline(this.getPath());
        }
        return points;
    }

    public String[] getPath() {
        return path;
    }

    public boolean isPrimary() {
        return this.primary;
    }

    private List<LatLng> convertStringArrayToPolyline(String[] stringList) {
        List<LatLng> list = new ArrayList<>();

        for (int i = 0; i < stringList.length; i++) {

            // An element with fewer than two space-separated parts throws
            // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            String[] item = stringList[i].split(" ");

            double lat = Double.parseDouble(item[1]);
            double lon = Double.parseDouble(item[0]);

            list.add(new LatLng(lat, lon));
        }

        return list;
    }

    public Polyline draw(GoogleMap map) {
        PolylineOptions polylineOptions = new PolylineOptions().addAll(this.getPoints()).width(10);

        // Primary paths use zIndex 10 and other paths zIndex 8, so a primary path is drawn above
        // the others where they overlap.
        if (this.isPrimary()) {
            polylineOptions.color(AppConstants.TGT_GREEN);
            polylineOptions.zIndex(10);
        }
        else {
            polylineOptions.color(AppConstants.TGT_ACCENT);
            polylineOptions.zIndex(8);
        }

        // Only the latest polyline is kept, so after two calls to draw, erase removes only the
        // second one.
        this.polyline = map.addPolyline(polylineOptions);

        return this.polyline;
    }

    public void erase() {
        if (this.polyline != null) {
            this.polyline.remove();
            // Cleared after removal, so a second call to erase does nothing.
            this.polyline = null;
        }
    }

    public int getRouteID() { return this.route_id; }

    public Route getRoute(Context context) {
        if (this.route == null) {
            this.route = Route.get(this.getRouteID(), context);
        }
        return this.route;
    }
}
