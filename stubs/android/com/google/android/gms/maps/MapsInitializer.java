// Stand-in for Google Play services' MapsInitializer: the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, Play services' SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
