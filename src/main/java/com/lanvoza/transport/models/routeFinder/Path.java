/*
 * Holds one candidate route as an ordered list of parts plus its summary numbers, and acts on all
 * parts at once. draw and erase pass each call to every part in list order. getTitle and getBounds
 * compute their value on first use and cache it in a field.
 */
package com.lanvoza.transport.models.routeFinder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class Path {
    public List<PathPartInterface> pathParts;
    public int transfers;
    public int footway;
    public int roadway;
    public String timetrip;
    public LatLngBounds bounds;

    private String title;


    public Path(List<PathPartInterface> pathParts, int transfers, int footway, int roadway, String timetrip) {
        this.pathParts = pathParts;
        this.transfers = transfers;
        this.footway = footway;
        this.roadway = roadway;
        this.timetrip = timetrip;
    }

    /**
     * The result is cached, so later changes to the public transfers or timetrip fields are not
     * reflected. The branches pick the Russian plural form from the count: 3 gives the "пересадки"
     * form, 1 the singular, 5 or more the "пересадок" form, and 0 or a negative count the
     * no-transfers text.
     */
    public String getTitle() {
        if (title == null) {
            if (transfers > 1 && transfers < 5) {
                title = this.transfers + " пересадки " + timetrip;
            } else if (transfers == 1) {
                title = this.transfers + " пересадка " + timetrip;
            } else if (transfers > 4) {
                title = this.transfers + " пересадок " + timetrip;
            } else {
                title = "Без пересадок "+ timetrip;
            }
        }
        return title;
    }
    public String getTime() {
        return timetrip;
    }

    public void draw(GoogleMap mGoogleMap) {
        for (PathPartInterface ppi : pathParts) {
            ppi.draw(mGoogleMap);
        }
    }

    public void erase() {
        for (PathPartInterface ppi : pathParts) {
            ppi.erase();
        }
    }

    /**
     * Endpoints are counted because PathEndPoint extends PathTransition; any other part type adds
     * nothing. LatLngBounds.Builder.build throws IllegalStateException if no point was included.
     * Because bounds is public, setting it to null forces a rebuild.
     */
    public LatLngBounds getBounds() {
        if (bounds == null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (PathPartInterface ppi : pathParts) {
                if (ppi instanceof PathTransition) {
                    builder.include(((PathTransition) ppi).latLng);
                } else if (ppi instanceof PathRoute) {
                    for(LatLng l : ((PathRoute)ppi).coordinates) {
                        builder.include(l);
                    }
                }
            }
            bounds = builder.build();
        }
        return bounds;
    }
}
