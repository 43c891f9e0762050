/*
 * Stores the client id, client key, IV and the local map's version, path, type and size in the
 * private preferences file named by PREFERENCE_NAME. All reads and writes go through one
 * SharedPreferences instance and one Editor. Each is created on first use and then kept in a
 * static field, so every setter puts its values into the same editor, and commit writes them
 * synchronously.
 */
package com.lanvoza.transport.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvoza.transport.models.meta.MapInfoLocal;

public class NonUserSettings {

    private static final String PREFERENCE_NAME = "TgtTransportValues";
    private static final String CLIENT_ID       = "client_id_2";
    private static final String CLIENT_KEY      = "client_key_2";
    private static final String IV              = "iv-2";

    /**
     * Built from whichever context reaches getPreferences first; later calls reuse it and ignore
     * their own context.
     */
    private static SharedPreferences        preferences;
    /**
     * Shared by all setters, so a value put but not yet committed is written by the next commit of
     * any setter.
     */
    private static SharedPreferences.Editor preferencesEdit;

    private static final String MAP_VERSION     = "map_version";
    private static final String MAP_FILE_PATH   = "map_database_path";
    private static final String MAP_TYPE        = "map_type";
    private static final String MAP_SIZE        = "map_size";


    /**
     * The map type is stored by its enum constant name, and all four values go out in one commit.
     */
    public static void setMapInfo(MapInfoLocal info, Context c) {
        getPreferencesEdit(c).putInt(   MAP_VERSION,     info.getVersion());
        getPreferencesEdit(c).putString(MAP_FILE_PATH,   info.getPath());
        getPreferencesEdit(c).putString(MAP_TYPE,        info.getMapType().name());
        getPreferencesEdit(c).putInt(   MAP_SIZE,        info.getSizeMB());
        getPreferencesEdit(c).commit();
    }

    public static void setClientKey(String myKey, Context context) {
        getPreferencesEdit(context).putString(CLIENT_KEY, myKey);
        getPreferencesEdit(context).commit();
    }
    /**
     * Null when no key was ever stored; the id and IV getters behave the same way.
     */
    public static String getClientKey(Context context) {
        return getPreferences(context).getString(CLIENT_KEY, null);
    }

    public static void setClientId(String myId, Context context) {
        getPreferencesEdit(context).putString(CLIENT_ID, myId);
        getPreferencesEdit(context).commit();
    }
    public static String getClientId(Context context) {
        return getPreferences(context).getString(CLIENT_ID, null);
    }

    public static void setIV(String iv, Context context) {
        getPreferencesEdit(context).putString(IV, iv);
        getPreferencesEdit(context).commit();
    }

    public static String getIV(Context context) {
        return getPreferences(context).getString(IV, null);
    }

    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences;
    }

    private static SharedPreferences.Editor getPreferencesEdit(Context context) {
        if (preferencesEdit == null) preferencesEdit = getPreferences(context).edit();
        return preferencesEdit;
    }

}
