/*
 * Loads traffic-light shutdown data off the UI thread through DataDistributor.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.data.DataDistributor;

public class TrafficLightShutdownRequest extends AsyncTask<Void, Void, Void> {
    private Context context;

    public TrafficLightShutdownRequest(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Returns null because any result is handled by DataDistributor, not by this task.
        DataDistributor.loadTrafficlightShutdowns(context);
        return null;
    }
}
