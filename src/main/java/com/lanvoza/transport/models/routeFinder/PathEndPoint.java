/*
 * A start or finish point of a path: a transition whose icon, snippet and subtitle depend only on
 * the end flag, not on neighbouring segments.
 */
package com.lanvoza.transport.models.routeFinder;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvoza.transport.R;

public class PathEndPoint extends PathTransition {
    /**
     * true marks the finish, which gets the B icon, and false marks the start, which gets the A
     * icon.
     */
    public boolean end;

    PathEndPoint(LatLng latLng, String title, String subtitle, boolean end) {
        super(latLng, title, subtitle);
        this.end = end;
    }

    @Override
    public MarkerOptions getOptions() {
        if (options == null) {
            options = new MarkerOptions().position(latLng).title(title);
            if (end) {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.b_point));
                options.snippet("Конечный пункт");
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.a_point));
                options.snippet("Начало пути");
            }
        }
        return options;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubtitle() {
        if (end)
            return "Вы на месте";
        return "Начало пути";
    }
}
