package com.lanvoza.transport.activities;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.lanvoza.transport.models.TransportBase;
import com.lanvoza.transport.tasks.TimesRequest;

/**
 * Base of the screens that show one TransportBase (a route or a checkpoint) with its times.
 */
public abstract class TransportBaseActivity extends Activity {

    protected TransportBase transportBase;
    protected SwipeRefreshLayout refresh;

    public abstract TransportBase getTransportBase();

    public abstract SwipeRefreshLayout getRefresh();

    /**
     * Called once fresh times are stored, to redraw them.
     */
    public abstract void notifyUpdate();

    /**
     * Loads the schedules (when not all are stored yet) and the predictions of the transport base,
     * then redraws and stops the refresh spinner.
     */
    public void startTasks(Context context) {
        // The spinner starts before the request; onPostExecute stops it on the main thread.
        getRefresh().setRefreshing(true);
        new TimesRequest(context, getTransportBase(), true) {
            @Override
            protected void onPostExecute(Void aVoid) {
                // Redraws first and then hides the spinner, so the spinner stays until the new
                // times are on screen.
                notifyUpdate();
                getRefresh().setRefreshing(false);
            }
        }.execute();
    }
}
