// Stand-in for Google Play services' VisibleRegion: the box of the map in view.
package com.google.android.gms.maps.model;

/**
 * Lacks the real class's four corner points.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
