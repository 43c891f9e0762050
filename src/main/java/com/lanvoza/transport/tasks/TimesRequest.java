/*
 * Downloads data in the background through DataDistributor and returns nothing, so results come
 * only from those loads. For a given base, schedules are loaded only when requested and not
 * already complete in the database, and predictions are always loaded. Without a base, each
 * favorite route checkpoint gets predictions when it has none and schedules when it has no times.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TransportBase;

import java.util.List;

/**
 * Task to download schedules and predictions
 *
 * */
public class TimesRequest extends AsyncTask<Void, Void, Void> {

    /**
     * When false, only predictions are loaded for the base.
     */
    private boolean loadSchedules;
    private Context context;
    private TransportBase transportBase;

    /**
     * Instantiate a new {@link TimesRequest}
     *
     * @param context
     *            The Context
     */
    public TimesRequest(Context context, TransportBase transportBase, boolean loadSchedules) {
        this.context = context;
        this.transportBase = transportBase;
        this.loadSchedules = loadSchedules;
    }

    /**
     * Leaves transportBase null, which selects the favorites loop in doInBackground.
     */
    protected TimesRequest(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (transportBase != null) {
            if (loadSchedules && !TransportDBHelper.getInstance(context).isAllTimesLoaded(transportBase, context)) {
                DataDistributor.loadSchedules(transportBase, context);
            }
            DataDistributor.loadPredictions(transportBase, context);
        } else {
            List<Favorite> favorites = TransportDBHelper.getInstance(context).getFavorites();
            for (Favorite favorite : favorites) {
                if (favorite.getObject(context) instanceof SimpleRouteCheckpoint) {
                    SimpleRouteCheckpoint checkpoint = (SimpleRouteCheckpoint)favorite.getObject(context);
                    List<PredictionTime> predictionTimeList = checkpoint.getPredictions(context, 3);
                    // A null prediction list does not trigger a load; only a non-null empty list
                    // does.
                    if (predictionTimeList != null && predictionTimeList.size() == 0) {
                        DataDistributor.loadPredictions((SimpleRouteCheckpoint) favorite.getObject(context), context);
                    }
                    // Checked independently of the prediction step, so one favorite may trigger
                    // both loads.
                    if (!checkpoint.hasTimes(context)) {
                        DataDistributor.loadSchedules(checkpoint, context);
                    }
                }
            }
        }
        return null;
    }
}
