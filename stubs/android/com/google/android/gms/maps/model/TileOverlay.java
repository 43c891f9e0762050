// Stand-in for Google Play services' TileOverlay: a tile layer on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    public TileOverlay(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }

    /** The provider the map would ask for tiles. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
