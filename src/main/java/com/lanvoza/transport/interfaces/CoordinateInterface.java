package com.lanvoza.transport.interfaces;

import android.content.Context;

/**
 * A place on the map shown in the nearby list: a title, a subtitle and its distance from the user.
 */
public interface CoordinateInterface {
    String getTitle();

    String getSubtitle();

    /**
     * Returns the distance in metres from the device, or null when its location is unknown.
     */
    Double getDistance(Context context);
}
