/*
 * A point where the traveller changes segments, shown as a map marker. It knows the segment before
 * and after it and derives its action text from them: transfer, alighting or boarding, plus the
 * next bus line names. Marker options and the action are computed once and cached. Checkpoint and
 * prediction lookups go through TransportDBHelper.
 */
package com.lanvoza.transport.models.routeFinder;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanvoza.transport.R;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.PredictionTime;

import java.util.List;

public class PathTransition implements PathPartInterface {
    public String title;
    public String subtitle;
    public LatLng latLng;
    public Marker marker;
    /**
     * Linked by PathFinder; it stays null on the start point.
     */
    public PathRoute previous;
    /**
     * Linked by PathFinder; it stays null on the finish point, which is why PathEndPoint overrides
     * getOptions.
     */
    public PathRoute next;
    public MarkerOptions options;
    private Checkpoint checkpoint;
    private String action;

    public PathTransition(LatLng latLng, String title, String subtitle) {
        this.latLng = latLng;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Needs next to be set, because the icon shows whether the following segment is walking or by
     * bus. The snippet is the action text.
     */
    public MarkerOptions getOptions() {
        if (options == null) {
            options = new MarkerOptions().position(latLng).title(title).snippet(getAction());
            if (next.footway)
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.run_point));
            else
                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.bus_point));
        }
        return options;
    }

    @Override
    public void draw(GoogleMap googleMap) {
        marker = googleMap.addMarker(getOptions());
    }

    @Override
    public void erase() {
        if (marker != null)
            marker.remove();
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Queries once by title and subtitle and caches a non-null result. A null result is not
     * cached, so later calls query again. A null title or subtitle returns null without a query.
     */
    public Checkpoint getCheckpoint(Context context) {
        if (checkpoint == null) {
            if (title != null && subtitle != null) {
                checkpoint = TransportDBHelper.getInstance(context).getCheckpoint(title, subtitle);
            }
        }
        return checkpoint;
    }

    /**
     * Not cached: each call queries the helper again.
     */
    public List<PredictionTime> getPredictions(Context context) {
        return TransportDBHelper.getInstance(context).getPredictions(this, context);
    }

    @Override
    public String getSubtitle() {
        return getAction();
    }

    /**
     * Cached on first call, so previous and next must be linked before the first call. With both
     * neighbours set: bus to bus gives transfer, a walking next gives alighting, and walking to
     * bus gives boarding. If next is a bus, its line names are appended, so walking to bus ["5",
     * "12"] gives "Посадка на маршруты 5, 12".
     */
    public String getAction() {
        if (action == null) {
            action = "";
            if (previous != null && next != null) {
                if (!previous.footway && !next.footway)
                    action = "Пересадка";
                else if (next.footway)
                    action = "Высадка";
                else
                    action = "Посадка";
            }
            if (next != null && !next.footway) {
                if (next.routes.size() > 1)
                    action += " на маршруты " + TextUtils.join(", ", next.routes);
                else
                    action += " на маршрут " + next.routes.get(0);
            }
        }
        return action;
    }
}
