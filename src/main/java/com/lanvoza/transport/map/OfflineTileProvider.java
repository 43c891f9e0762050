package com.lanvoza.transport.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.util.User;

import java.io.File;

/**
 * Tiles from the downloaded MBTiles file: table tiles(zoom_level, tile_column, tile_row,
 * tile_data), rows counted from the south (TMS). On dense screens the tile is joined from the four
 * tiles of the next zoom, as OnlineTileProvider does. The file is opened only when tiles are read.
 */
public class OfflineTileProvider implements TileProvider {
    private final File file;
    private final Context context;
    private final boolean doubleLayer;

    /**
     * The setting is read once; a changed setting takes effect only with a new provider.
     */
    public OfflineTileProvider(File file, Context context) {
        this.file = file;
        this.context = context;
        this.doubleLayer = User.getCurrentUser().isDoubleLayerMap(context);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        SQLiteDatabase db;
        try {
            // Opened read-only for each tile and closed in finally, so no connection is held
            // between calls.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            LogManager.logError(e, "OfflineTileProvider::getTile", context);
            return NO_TILE;
        }
        try {
            if (doubleLayer) {
                byte[][] parts = new byte[4][];
                for (int i = 0; i < 4; i++) {
                    // The four tiles of zoom + 1 in join's order: x 3, y 5 gives (6,10), (7,10),
                    // (6,11), (7,11).
                    parts[i] = readTile(db, 2 * x + i % 2, 2 * y + i / 2, zoom + 1);
                }
                // Missing parts stay blank; NO_TILE comes only when all four are missing.
                return OnlineTileProvider.join(parts);
            }
            byte[] data = readTile(db, x, y, zoom);
            return data == null ? NO_TILE : new Tile(256, 256, data);
        } catch (SQLiteException e) {
            LogManager.logError(e, "OfflineTileProvider::getTile", context);
            return NO_TILE;
        } finally {
            db.close();
        }
    }

    /**
     * Returns the image of the tile (x, y from the north) at zoom, or null when the file lacks it.
     */
    private byte[] readTile(SQLiteDatabase db, int x, int y, int zoom) {
        // TMS rows count from the south: at zoom 2, y 0 is row 3.
        int row = (1 << zoom) - 1 - y;
        Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)});
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }
}
