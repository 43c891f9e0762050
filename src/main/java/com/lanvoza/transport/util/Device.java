/*
 * Process-wide singleton that answers device questions for the app: location permission and
 * position, build and display facts, network state, and intents for dialling, mail, web pages and
 * widget refresh. A position stored through setLastLocation takes priority; otherwise location
 * comes from the system LocationManager. Connection state is computed once from
 * ConnectivityManager and afterwards changes only through notifyConnectionChange, which also tells
 * the one registered listener.
 */
package com.lanvoza.transport.util;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.lanvoza.transport.R;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.widgets.v14.WidgetTimesV14Provider;

import okhttp3.Request;
import okhttp3.Response;

public class Device
{

    /**
     * Created lazily by getCurrentDevice and shared by every caller.
     */
    private static Device currentDevice;
    private OnConnectionChangeListener onConnectionChangeListener;
    /**
     * Null until getConnectionState first computes it or notifyConnectionChange sets it.
     */
    private ConnectionState connectionState;
    /**
     * When set, getLocation returns it without asking the system.
     */
    private Location lastLocation;

    private Device()
    {

    }

    public static Device getCurrentDevice()
    {
        if (currentDevice == null)
        {
            currentDevice = new Device();
        }
        return currentDevice;
    }


    public boolean isLocationServicesEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when either fine or coarse location is granted; a RuntimeException thrown during the
     * check is logged and gives false.
     */
    public boolean checkPermission(Context context)
    {
        try
        {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
        } catch (RuntimeException e)
        {
            LogManager.logError(e, "Device::checkPermission", context);
            return false;
        }
        return false;
    }

    /**
     * The best provider for an empty Criteria is chosen, counting disabled providers too since the
     * flag is false, and its last known fix is returned. Without permission, or with no fix, the
     * result is null.
     */
    public Location getLocation(Context context)
    {
        if (lastLocation != null)
            return lastLocation;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        if (checkPermission(context))
        {
            String provider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                return location;
            }
        }
        return null;
    }

    float getDisplayDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Null when getLocation has no position.
     */
    public LatLng getLatLng(Context context)
    {
        Location currentLocation = getLocation(context);
        if (currentLocation != null)
        {
            return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else
        {
            return null;
        }
    }

    public String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public int getApiVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Avoids repeating the maker when the model already begins with it: maker "abc" with model
     * "abc X1" gives "Abc X1", and with model "X1" gives "Abc X1" as well.
     */
    public String getName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        } else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty gives an empty string; only the first character is upper-cased and the rest is
     * kept as is.
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        } else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Multiplies by the screen density and truncates: at density 1.5, 10 dp gives 15 and 3 dp
     * gives 4, as 4.5 is cut down.
     */
    public int getPixels(int dp, Context context)
    {
        return (int) (dp * getDisplayDensity(context));
    }

    /**
     * Opens a throwaway in-memory database only to ask the SQLite library for its version; the
     * query returns one row, so the result is that single string.
     */
    public String getSqliteVersion()
    {
        String result = "";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        Cursor cursor = db.rawQuery("select sqlite_version() AS sqlite_version", null);
        while (cursor.moveToNext())
        {
            result += cursor.getString(0);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE carrying the ids of every placed WidgetTimesV14Provider
     * widget, so the provider updates all of them in one broadcast.
     */
    public void updateWidget(Context context)
    {
        Intent intent = new Intent(context, WidgetTimesV14Provider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetTimesV14Provider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * ACTION_DIAL only opens the dialler with the number filled in; the user still places the
     * call.
     */
    public void makeCall(Activity activity, String number)
    {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        activity.startActivity(callIntent);
    }

    /**
     * The message/rfc822 type aims the chooser at mail apps; if no activity can take the intent,
     * the exception is caught and nothing is shown.
     */
    public void sendEmail(Activity activity, String addressTo)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addressTo});
        try
        {
            activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex)
        {
        }
    }

    public void openWebsite(Activity activity, String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    /**
     * True only when the request gets HTTP 200; a null response counts as no access. The response
     * is closed so its connection is released.
     */
    public boolean isWebAccessEnabled(Context context)
    {
        Request request = new Request.Builder().url("https://api.transit-service.example/api/v5/").build();
        Response response = PublicApiLoader.getResponse(request, context);
        boolean enabled = (response != null) && (response.code() == 200);
        if (response != null)
            response.close();
        return enabled;
    }

    public void setOnConnectionChangeListener(OnConnectionChangeListener listener)
    {
        onConnectionChangeListener = listener;
    }

    /**
     * The new state is stored and passed on only while a listener is registered; with none, the
     * call changes nothing.
     */
    public void notifyConnectionChange(ConnectionState connectionState)
    {
        if (onConnectionChangeListener != null)
        {
            this.connectionState = connectionState;
            onConnectionChangeListener.onConnectionChange(connectionState);
        }
    }

    /**
     * Computed on the first call and cached. Mobile and Wi-Fi networks map to their states; no
     * active network, or any other network type, gives NO_CONNECTION.
     */
    public ConnectionState getConnectionState(Context context)
    {
        if (connectionState == null)
        {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            connectionState = ConnectionState.NO_CONNECTION;
            if (ni != null)
            {
                switch (ni.getType())
                {
                    case ConnectivityManager.TYPE_MOBILE:
                        connectionState = ConnectionState.MOBILE_CONNECTION;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        connectionState = ConnectionState.WIFI_CONNECTION;
                        break;
                    default:
                        break;
                }
            }
        }
        return connectionState;
    }

    public boolean isRouteFinderEnabled(Context context)
    {
        // Compares the running API level with the minimum held in an integer resource.
        return (Build.VERSION.SDK_INT >= context.getResources().getInteger(R.integer.min_route_finder_api_version));
    }

    public void setLastLocation(Location lastLocation)
    {
        this.lastLocation = lastLocation;
    }

    public interface OnConnectionChangeListener
    {
        void onConnectionChange(ConnectionState connectionState);
    }

    public enum ConnectionState
    {
        NO_CONNECTION,
        MOBILE_CONNECTION,
        WIFI_CONNECTION
    }
}
