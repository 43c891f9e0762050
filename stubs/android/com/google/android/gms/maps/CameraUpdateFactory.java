// Stand-in for Google Play services' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Centres the bounds, at the largest zoom that fits them inside the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Fits the bounds to a fixed 1080x1920 px view, while Play services uses the map view's
        // real size.
        double width = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double height = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
        double zoomX = Math.log((Projection.WIDTH - 2 * padding) / (256 * width)) / Math.log(2);
        double zoomY = Math.log((Projection.HEIGHT - 2 * padding) / (256 * height)) / Math.log(2);
        return new CameraUpdate(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
    }
}
