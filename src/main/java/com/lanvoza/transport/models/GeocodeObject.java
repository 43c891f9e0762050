/*
 * Holds a title, a subtitle and a map coordinate, and builds a map marker for them on demand.
 * getMarkerOptions builds the MarkerOptions once from the current title, subtitle and coordinate,
 * then hands back that same cached object, so a later setTitle or setSubtitle does not change a
 * marker that was already requested. getID always returns 0 and segue does nothing.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.models.interfaces.Geocode;

public class GeocodeObject implements Geocode, MarkerInterface {
    private String title;
    private String subtitle;
    private LatLng coordinate;
    /**
     * Cached marker options; null until the first getMarkerOptions call, then never rebuilt.
     */
    private MarkerOptions options;

    public GeocodeObject(String title, String subtitle, LatLng coordinate) {
        this.title = title;
        this.subtitle = subtitle;
        this.coordinate = coordinate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {
        // The context is not used; the marker comes only from this object's fields.
        if (options == null) {
            options = new MarkerOptions()
                    .position(getCoordinate())
                    .title(getTitle())
                    .snippet(getSubtitle());
        }
        return options;
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public void segue(Activity context) {

    }
}
