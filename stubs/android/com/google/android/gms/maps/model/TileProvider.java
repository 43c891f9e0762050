// Stand-in for Google Play services' TileProvider.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile here; null means the tile could not be had now. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
