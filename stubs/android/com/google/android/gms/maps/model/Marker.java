// Stand-in for Google Play services' Marker: a marker on the stand-in GoogleMap, holding a copy of
// its options; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final transient List<Marker> map;
    private LatLng position;
    private String title;
    private String snippet;
    private float rotation;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** The map calls this; it adds the marker to its list itself. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        rotation = options.getRotation();
        icon = options.getIcon();
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The image it was added with (the real Marker has no getter for it). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Only one info window is open on a map at a time; a removed marker shows none. */
    public void showInfoWindow() {
        for (Marker other : map) other.infoWindowShown = false;
        infoWindowShown = map.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
