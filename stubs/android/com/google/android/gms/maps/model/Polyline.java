// Stand-in for Google Play services' Polyline: a line on the stand-in GoogleMap; remove() takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final transient List<Polyline> map;
    private final List<LatLng> points;

    /** The map calls this; it adds the line to its list itself. */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        // Live list; the real one returns a snapshot.
        return points;
    }
}
