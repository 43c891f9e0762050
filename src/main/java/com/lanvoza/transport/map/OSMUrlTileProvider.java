package com.lanvoza.transport.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Online 256-px map tiles; the URL pattern takes zoom, x and y in this order.
 */
public class OSMUrlTileProvider extends UrlTileProvider {
    private final String urlFormat;

    public OSMUrlTileProvider(String urlFormat) {
        super(256, 256);
        this.urlFormat = urlFormat;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // Locale.US keeps the numbers in ASCII digits whatever the device language.
            return new URL(String.format(Locale.US, urlFormat, zoom, x, y));
        } catch (MalformedURLException e) {
            // A null URL means there is no tile here.
            return null;
        }
    }
}
