// Stand-in for Google Play services' map Projection: the visible region of a 1080x1920 px view on a
// Web-Mercator world of 256 px tiles, worked out from the camera target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final int WIDTH = 1080;
    static final int HEIGHT = 1920;
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude) * world;
        double y = y(camera.target.latitude) * world;
        LatLng southwest = new LatLng(latitude((y + HEIGHT / 2.0) / world), longitude((x - WIDTH / 2.0) / world));
        LatLng northeast = new LatLng(latitude((y - HEIGHT / 2.0) / world), longitude((x + WIDTH / 2.0) / world));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** World fractions (0..1, y from the north) and back. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
