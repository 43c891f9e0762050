/*
 * The contract for each piece of a Path: draw itself on a GoogleMap, remove what it drew, and give
 * a title and subtitle for display.
 */
package com.lanvoza.transport.models.routeFinder;

import com.google.android.gms.maps.GoogleMap;

public interface PathPartInterface {
    void draw(GoogleMap googleMap);
    void erase();
    String getTitle();
    String getSubtitle();
}
