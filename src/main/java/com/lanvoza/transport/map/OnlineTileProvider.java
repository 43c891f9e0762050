package com.lanvoza.transport.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvoza.transport.data.PublicApiLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

/**
 * "Double layer" online tiles for dense screens: the 512-px tile of (x, y, zoom) is joined from
 * the four 256-px tiles of zoom + 1 that cover it, so the map looks as sharp as on a plain screen.
 * The URL pattern takes zoom, x and y in this order.
 */
public class OnlineTileProvider implements TileProvider {
    private static final int SIZE = 256;
    private final String urlFormat;

    public OnlineTileProvider(String urlFormat) {
        this.urlFormat = urlFormat;
    }

    /**
     * Returns null (the map asks again later) when a part could not be downloaded.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[][] parts = new byte[4][];
        for (int i = 0; i < 4; i++) {
            // Children in join's order: i % 2 picks the column, i / 2 the row.
            parts[i] = download(2 * x + i % 2, 2 * y + i / 2, zoom + 1);
            if (parts[i] == null) {
                // One failed part gives no tile rather than a partly blank one.
                return null;
            }
        }
        return join(parts);
    }

    private byte[] download(int x, int y, int zoom) {
        Request request = new Request.Builder().url(String.format(Locale.US, urlFormat, zoom, x, y)).build();
        // A null response counts as a failed part.
        Response response = PublicApiLoader.getResponse(request, null);
        if (response == null) {
            return null;
        }
        try {
            // Anything but 200 counts as missing; close in finally frees the connection on every
            // path.
            return response.code() == 200 ? response.body().bytes() : null;
        } catch (IOException e) {
            return null;
        } finally {
            response.close();
        }
    }

    /**
     * Joins four 256-px tile images, given top-left, top-right, bottom-left, bottom-right, into one
     * 512-px tile. A missing or unreadable part stays blank; with no part at all there is no tile.
     */
    static Tile join(byte[][] parts) {
        // 512 x 512 ARGB is about 1 MB (512 * 512 * 4 bytes), built for each tile.
        Bitmap result = Bitmap.createBitmap(2 * SIZE, 2 * SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        boolean drawn = false;
        for (int i = 0; i < 4; i++) {
            Bitmap part = parts[i] == null ? null : BitmapFactory.decodeByteArray(parts[i], 0, parts[i].length);
            if (part != null) {
                int left = (i % 2) * SIZE;
                int top = (i / 2) * SIZE;
                // A null source rectangle draws the whole part, scaled if needed to 256 x 256.
                canvas.drawBitmap(part, null, new Rect(left, top, left + SIZE, top + SIZE), null);
                // Recycled at once to free pixel memory, since tiles are built often.
                part.recycle();
                drawn = true;
            }
        }
        if (!drawn) {
            return NO_TILE;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        result.compress(Bitmap.CompressFormat.PNG, 100, out);
        result.recycle();
        return new Tile(2 * SIZE, 2 * SIZE, out.toByteArray());
    }
}
