/*
 * Reads the last known location off the UI thread and stores it on the current Device. Nothing
 * happens when the permission check fails or no location is cached.
 */
package com.lanvoza.transport.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.lanvoza.transport.util.Device;

public class getLastLocationTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public getLastLocationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Device device = Device.getCurrentDevice();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        if(device.checkPermission(context)) {
            // An empty Criteria with enabledOnly false lets getBestProvider choose among all
            // providers, enabled or not.
            @SuppressLint("MissingPermission") Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            // When no location is cached, the device keeps whatever last location it already had.
            if(location != null) {
                device.setLastLocation(location);
            }
        }
        return null;
    }
}
