package com.lanvoza.transport.interfaces;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Anything that can be put on the map as a marker.
 */
public interface MarkerInterface {
    MarkerOptions getMarkerOptions(Context context);

    int getID();
}
