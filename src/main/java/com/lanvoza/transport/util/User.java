/*
 * Reads and writes the app's user settings, most of them in the default shared preferences,
 * through one lazily created User instance. Most getters fall back to a default when a key is
 * absent, so a fresh install gets working values. Paired setters and getters share keys:
 * setLastDateData writes the timestamp that isDataUpdated parses, setLastFavoriteUpdate feeds
 * isFavoriteUpdated, and setMapSize supplies the size that isMapLoaded compares the tile file
 * against. getLayerType combines isMapLoaded and isDoubleLayerMap to choose which tile provider
 * the map uses.
 */
package com.lanvoza.transport.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.maps.model.TileProvider;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.map.OSMUrlTileProvider;
import com.lanvoza.transport.map.OfflineTileProvider;
import com.lanvoza.transport.map.OnlineTileProvider;
import com.lanvoza.transport.models.Card;

import java.io.File;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class User {
    /**
     * Each constant becomes a suffix of a per-activity preference key in setTutorialComplete and
     * getTutorialComplete, so every tutorial keeps its own completion flag.
     */
    public static enum Tutorial {
        ROUTE_FINDER,
        MAIN_MENU,
        SCHEDULE_ROUTE,
        SCHEDULE_CHECKPOINT
    }
    private static User currentUser;
    private BroadcastReceiver receiver;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static User getCurrentUser() {
      if (currentUser == null)
        currentUser = new User();
      return currentUser;
    }
    private User(){}
    public Card getFavoriteCard(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string stands for "no favourite card", so a missing key and an explicitly
        // stored empty id both make the method return null.
        String id = prefs.getString("tts_card", "");
        if (!id.equals("")) {
            return DataDistributor.getCard(id, true, context);
        }
        return null;
    }
    public void setFavoriteCard(Context context, String cardID) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tts_card", cardID);
        editor.apply();
    }
    public boolean showNews(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_news", true);
    }
    public boolean showCards(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_cards", true);
    }
    public boolean showShutdowns(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_shutdowns", false);
    }
    public boolean showLastMonthTransactions(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("tts_card_history", false);
    }
    /**
     * Returns null for any stored "tile_provider" value other than "osm". For "osm" the offline
     * tile file wins whenever isMapLoaded accepts it; otherwise high-density screens on API 21+
     * get OnlineTileProvider and all other devices get OSMUrlTileProvider, both on the same URL
     * template.
     */
    public TileProvider getLayerType(Context context) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String type = sharedPref.getString("tile_provider", "osm");

        if (type.equals("osm")) {
            File file = new File(context.getExternalFilesDir(null), "tyumen_tiles");
            if (isMapLoaded(context)) {
                return new OfflineTileProvider(file, context);
            } else if (isDoubleLayerMap(context)) {
                return new OnlineTileProvider("https://tiles.example/%d/%d/%d.png");
            } else {
                return new OSMUrlTileProvider("https://tiles.example/%d/%d/%d.png");
            }
        } else {
          return null;
        }
    }
    public boolean isDoubleLayerMap(Context context) {
        float density = Device.getCurrentDevice().getDisplayDensity(context);
        // Both conditions must hold: a density of 1.5 on API 21 gives true, while 1.5 on API 19 or
        // 1.3 on API 23 gives false.
        return (density > 1.4f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }
    public boolean isMapLoaded(Context context) {
        File file = new File(context.getExternalFilesDir(null), "tyumen_tiles");
        if (file.exists()) {
            long maxsize = getMapSize(context);
            // The threshold comes from setMapSize and is compared in bytes. Because getMapSize
            // defaults to 0, an existing file of any length counts as loaded when no size has been
            // stored.
            return (file.length() >= maxsize);
        } else {
            return false;
        }
    }
    public void setTutorialComplete(boolean complete, Tutorial t, Activity activity) {
        // Activity.getPreferences keeps a separate file for each activity class, so a flag set
        // from one activity is not seen by getTutorialComplete called from another.
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(activity.getResources().getString(R.string.tutorial_complete) + t, complete).apply();
    }
    public boolean getTutorialComplete(Activity activity, Tutorial t) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return  sharedPref.getBoolean(activity.getResources().getString(R.string.tutorial_complete) + t, false);
    }
    public void setLastDateData(Context context, DateTime date) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // This pattern must match the one isDataUpdated parses with; any other format makes the
        // parse throw, and the data is then reported as stale.
        editor.putString(context.getString(R.string.last_check), date.toString("dd/MM/yyyy HH:mm"));
        editor.apply();
    }
    public boolean isFavoriteUpdated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long time = prefs.getLong("lastUpdateTime", 0);
        // Stays true for only 1500 ms after the last stamp. With the default of 0 it is false.
        return time + 1500 > (new Date().getTime());
    }
    /**
     * The value is compared against epoch milliseconds.
     */
    public void setLastFavoriteUpdate(Context context, long millis) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastUpdateTime", millis);
        editor.apply();
    }
    public void setLastFavoriteUpdate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastUpdateTime", new Date().getTime());
        editor.apply();
    }
    // Data counts as fresh when last checked on the same day less than 3 hours ago
    public boolean isDataUpdated(Context context) {
        boolean result = false;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String lastCheck = sharedPref.getString(context.getString(R.string.last_check), null);
            // Minutes are ignored because the comparison uses only hour of day. For a check at
            // 10:50, the data is fresh at 12:59 (10 + 3 = 13 > 12) but not at 13:05 (13 > 13 is
            // false).
            DateTimeFormatter dtFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
            if (lastCheck != null) {
                if (CommonFunctions.isDateIsToday(dtFormat.parseDateTime(lastCheck)) &&
                        dtFormat.parseDateTime(lastCheck).getHourOfDay()  + 3 > DateTime.now().getHourOfDay()) {
                    result = true;
                }
            }
        } catch (Exception ex) {

        } finally {
            // The finally block runs on every path that ends with result false, including a
            // missing key or a parse failure, and records the current time in AppConstants.
            if (!result) {
                AppConstants.setDate(DateTime.now());
            }
        }
        return result;
    }
    public int getNearbyQuantity(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The count is stored as a string, so parseInt throws NumberFormatException if a
        // non-numeric value was saved.
        String quantity  = sharedPref.getString("nearby_quantity", "10");
        return Integer.parseInt(quantity);
    }
    public boolean isThemeDark(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("NIGHT_MODE_STATE", false);
    }
    public int getMarkSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the third entry of sizes_values, so that array must have at least three
        // items.
        String[] array = context.getResources().getStringArray(R.array.sizes_values);
        String size = sharedPref.getString("marks_size", array[2]);
        return Integer.parseInt(size);
    }
    public int getNewsQuantity(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String quantity  = sharedPref.getString("news_quantity", "5");
        return Integer.parseInt(quantity);
    }
    public int getTrafficlightQuantity(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String quantity  = sharedPref.getString("trafficlight_quantity", "10");
        return Integer.parseInt(quantity);
    }
    public boolean isFavoritesMinimized(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.minimized_favorites), false);
    }
    public int getShowStationMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // This is a numeric mode code stored as a string, with a default of 3.
        String showMode  = sharedPref.getString("show_station_mode", "3");
        return Integer.parseInt(showMode);
    }
    public void setFavoritesMinimized(Context context, boolean isset) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.minimized_favorites),isset);
        editor.apply();
    }
    public int getMapSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(context.getString(R.string.map_size), 0);
    }

    public void setMapSize(int size, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // This is the byte threshold that isMapLoaded checks the tile file length against.
        editor.putInt(context.getString(R.string.map_size),size);
        editor.apply();
    }

    public void setUseMap(boolean use, Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("use_map",use);
        editor.apply();
    }
}
