/*
 * Models one terminal shown as a point on a Google map. It builds marker options from its own
 * fields, draws and removes the one marker it remembers, measures the distance from the device's
 * current location, and opens the map screen for itself by id. draw must run before erase can
 * remove anything. The position is built once and cached, and equality and hashing use the id
 * alone.
 */
package com.lanvoza.transport.models;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.lanvoza.transport.R;
import com.lanvoza.transport.activities.MapActivity;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.interfaces.CoordinateInterface;
import com.lanvoza.transport.interfaces.MarkerInterface;
import com.lanvoza.transport.util.Device;

import java.util.Locale;

public class Terminal implements CoordinateInterface, MarkerInterface, Accessible {
    /**
     * Set by draw and cleared by erase; it holds only the marker from the latest draw call.
     */
    private Marker marker;
    public int id;
    public String name, times, address;
    public boolean active;
    public double lon, lat;

    public Terminal(int id, String name, String address, String times, boolean active, double lat, double lon) {
        this.id = id;
        this.name = name;
        this.lon = lon;
        this.lat = lat;
        this.address = address;
        this.times = times;
        this.active = active;
    }

    /**
     * Each call adds a new marker and replaces the stored reference, so erase can remove only the
     * most recent one.
     */
    public Marker draw(GoogleMap gm) {
        marker = gm.addMarker(getMarkerOptions());
        return marker;
    }

    public void erase() {
        // The null check and the reset below make repeated erase calls do nothing.
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    /**
     * Builds fresh options on every call: the icon depends on active, and the title is the name.
     */
    public MarkerOptions getMarkerOptions() {
        MarkerOptions opt = new MarkerOptions().position(getCoordinate());
        if (active) {
            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.term_map));
        } else {
            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.term_map_red));
        }
        // Anchor (0.5, 1) puts the bottom centre of the icon on the coordinate, so the icon sits
        // above the point.
        opt.anchor(0.5f, 1f);
        opt.title(name);
        // A null or whitespace-only times value, such as "  ", gives the plain snippet with no
        // working-hours suffix.
        if (times != null && !times.trim().equals("")) {
            opt.snippet("ТТТС. Время работы: " + times);
        } else {
            opt.snippet("ТТТС");
        }
        return opt;
    }

    public String getTitle() {
        return name;
    }

    public String getSubtitle() {
        return address;
    }

    public String toString() {
        return lat + " " + lon + " " + name + " " + times + " " + address;
    }

    /**
     * Built from lat and lon on the first call; later changes to the public lat or lon fields do
     * not reach it.
     */
    private LatLng coordinate;
    public LatLng getCoordinate() {
        if (coordinate == null) {
            coordinate = new LatLng(lat, lon);
        }

        return coordinate;
    }

    /**
     * Returns null when the device has no location; otherwise returns the great-circle distance in
     * metres from SphericalUtil.
     */
    public Double getDistance(Context context) {
        Device device = Device.getCurrentDevice();
        if (device.getLatLng(context) != null) {
            return SphericalUtil.computeDistanceBetween(getCoordinate(), device.getLatLng(context));
        } else {
            return null;
        }
    }

    public void segueToMap(Context context) {
        Intent intent = new Intent(context, MapActivity.class);
        // Only the id travels in the "terminal" extra, so the map screen must look the terminal up
        // by that id.
        intent.putExtra("terminal", id);

        context.startActivity(intent);
    }

    public void show(GoogleMap map) {
        map.animateCamera(CameraUpdateFactory.newLatLng(getCoordinate()));
    }

    /**
     * Compares id only; name, position and state are ignored, as in hashCode.
     */
    public boolean equals(Object object)
    {
        if (this == object) {
            return true;
        } else if (!(object instanceof Terminal)) {
            return false;
        } else {
            Terminal other = (Terminal) object;
            return other.id == id;
        }
    }

    @Override
    public int hashCode() {
        // Integer's hash is the value itself, so id 5 gives 36; equal ids give equal hashes, which
        // matches equals.
        return 31 + Integer.valueOf(id).hashCode();
    }

    /**
     * The context is not used. Title and address are filled in with the default locale, and a null
     * address prints as "null".
     */
    public String contentDescription(Context context) {
        return String.format(Locale.getDefault(), "Терминал пополнения баланса карты ТТС %s, по адресу %s", getTitle(), getSubtitle());
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {
        return getMarkerOptions();
    }

    @Override
    public int getID() {
        return id;
    }

}
