/*
 * One walking or bus segment of a path: a polyline of coordinates with its line names, distance
 * and the transitions at each end. Polyline options and bounds are built lazily and cached. draw
 * keeps the Polyline returned by the map so that erase can remove it.
 */
package com.lanvoza.transport.models.routeFinder;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanvoza.transport.AppConstants;

import java.util.List;
import java.util.Locale;

public class PathRoute implements PathPartInterface {
    public List<LatLng> coordinates;
    public List<String> routes;
    public boolean footway;
    public int distance; // Дистанция в метрах
    public PathTransition start;
    public PathTransition end;

    /**
     * Cached on first use, so changes to coordinates or footway made after that are not reflected.
     */
    private PolylineOptions options;
    /**
     * Holds only the most recent drawing; it stays null until draw is called.
     */
    private Polyline polyline;
    private LatLngBounds bounds;

    public PathRoute(List<LatLng> coordinates, List<String> routes, boolean footway, int distance, PathTransition start, PathTransition end) {
        this.coordinates = coordinates;
        this.routes = routes;
        this.footway = footway;
        this.distance = distance;
        this.start = start;
        this.end = end;
    }

    /**
     * Walking segments are gray and bus segments use the app blue. A z-index of 100 draws the line
     * above overlays with a lower z-index.
     */
    public PolylineOptions getOptions() {
        if (options == null) {
            options = new PolylineOptions().addAll(coordinates);
            if (footway)
                options.color(Color.GRAY);
            else {
                options.color(AppConstants.TGT_BLUE);
            }
            options.zIndex(100f);
        }
        return options;
    }
    @Override
    public void draw(GoogleMap googleMap) {
        // Calling draw twice replaces the stored Polyline, so erase then removes only the latest
        // one.
        polyline = googleMap.addPolyline(getOptions());
    }

    @Override
    public void erase() {
        if (polyline != null)
            polyline.remove();
    }

    @Override
    public String getTitle() {
        if (footway)
            return "Пешком";
        return "Проезд на автобусе";
    }

    /**
     * An empty coordinates list makes build throw IllegalStateException.
     */
    public LatLngBounds getBounds() {
        if (bounds == null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for(LatLng l : coordinates)
                builder.include(l);
            bounds = builder.build();
        }
        return bounds;
    }

    /**
     * Bus segments need at least one line name. Names keep the order PathFinder sorted them in, so
     * ["5", "12"] gives "Маршруты 5, 12".
     */
    @Override
    public String getSubtitle() {
        if (footway) {
            return String.format(Locale.getDefault(),"Дистанция %dм.", this.distance);
        } else {
            if (routes.size() > 1)
                return "Маршруты " + TextUtils.join(", ", routes);
            else
                return "Маршрут " + routes.get(0);
        }
    }
}
