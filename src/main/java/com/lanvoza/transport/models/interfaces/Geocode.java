package com.lanvoza.transport.models.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * Geocode adds function to return a coordinate for the searched object.
 */
public interface Geocode extends Searchable {
    /**
     * Returns the map position of the found object, used alongside the title and subtitle from
     * Searchable.
     */
    public LatLng getCoordinate();
}
