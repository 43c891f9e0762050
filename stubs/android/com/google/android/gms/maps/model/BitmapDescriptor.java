// Stand-in for Google Play services' BitmapDescriptor: a marker image, which this map never draws;
// it keeps the bitmap it was made from, so its size can be read.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap given to fromBitmap; null for a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
