/*
 * Keeps one number, the map size taken from a MapMeta, in the app's default shared preferences so
 * it can be read back later and then removed. Writes use apply, so they reach disk in the
 * background.
 */
package com.lanvoza.transport.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.lanvoza.transport.models.meta.MapMeta;

public class Buffer {


    private static final String MAP_SIZE_BUFFER = "map_size_buffer";

    // общие по карте
    public static void setMapMeta(MapMeta meta, Context context) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putInt(MAP_SIZE_BUFFER,       meta.getSize());
        e.apply();
    }
    /**
     * Returns 0 when nothing was stored or after flushMapSize has run.
     */
    public static int getMapSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(MAP_SIZE_BUFFER,       0);
    }
    public static void flushMapSize(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(MAP_SIZE_BUFFER).apply();
    }

}
