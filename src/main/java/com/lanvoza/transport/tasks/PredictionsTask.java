/*
 * Fetches arrival predictions in one of three modes chosen by the constructor: a map
 * TransportBase, a single SimpleRouteCheckpoint, or, with neither set, every stored favorite.
 * doInBackground decides whether a request is needed. checkResponse checks the HTTP status and
 * calls parse to build PredictionTime objects. It then replaces the stored predictions for the
 * base or checkpoint and saves the new ones through TransportDBHelper. The subclass's
 * onPostExecute gets the list, or null when nothing new was fetched.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TransportBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.joda.time.DateTime;

/**
 * <h1>Таск предсказаний</h1>
 * Полученные предсказания сохраняются в базу
 */
public abstract class PredictionsTask extends AsyncTask<Void, Void, List<PredictionTime>> {

    /**
     * Set only by the checkpoint constructor; checkResponse also uses it to pick which stored
     * predictions to delete.
     */
    private SimpleRouteCheckpoint routeCheckpoint;
    private TransportBase base;
    private Context context;

    protected PredictionsTask(Context context) {
        this.context = context;
    }

    /**
     * Запрос на предсказания для избранного
     */
    protected PredictionsTask(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        // Each single-target constructor sets one of base or routeCheckpoint; the context-only
        // constructor leaves both null, which selects the update-all mode.
        this(context);
        this.routeCheckpoint = routeCheckpoint;
    }

    /**
     * Запрос на предсказания для основной карты
     */
    protected PredictionsTask(TransportBase base, Context context) {
        this.context = context;
        this.base = base;
    }

    @Override
    protected List<PredictionTime> doInBackground(Void... Params) {
        //если день нынешний и день желаемый несовпадают - нафиг такие предсказания;)
        int currentDay  = AppConstants.getDate().getDayOfMonth();
        // The day of AppConstants.getDate is compared with the device clock's day of month. If
        // they differ, for example 14 against 15, nothing is requested and null is returned.
        int clockDay    = DateTime.now().getDayOfMonth();
        if(currentDay==clockDay)
        {
                if (base != null) {//карта
                    // Map predictions are requested only when the stored ones are not fresh; fresh
                    // ones give null, not the stored list.
                    if (!TransportDBHelper.getInstance(context).isPredictionsFresh(base, context)) {
                        return checkResponse(PublicApiLoader.getPredictions(base, context));
                    }
                } else if (routeCheckpoint != null) { // избранное; запрос на ноге
                    List<PredictionTime> predictions = routeCheckpoint.getPredictions(context, 3);//лимит 3 прогноза

                    // A request is made only when the local list is empty; a null list, or one
                    // with up to three stored entries, returns null without a request.
                    if (predictions != null && predictions.size() == 0) {
                        return checkResponse(PublicApiLoader.getPredictions(routeCheckpoint, context));
                    }

                } else { // избранное; обновить все
                    List<PredictionTime> aggregator = new ArrayList<>();
                    // Each favorite gets its own request, and a favorite whose object is not a
                    // SimpleRouteCheckpoint is skipped.
                    for (Favorite favorite : TransportDBHelper.getInstance(context).getFavorites()) {
                        List<PredictionTime> predictions = favorite.getPredictions(context);
                        if (predictions != null && predictions.size() == 0) {
                            SimpleRouteCheckpoint checkpoint;
                            Object o = favorite.getObject(context);
                            if (o instanceof SimpleRouteCheckpoint) {
                                checkpoint = (SimpleRouteCheckpoint) o;
                                // In this mode base and routeCheckpoint are both null, so
                                // checkResponse saves the new predictions without deleting older
                                // ones first.
                                List<PredictionTime> predictionsList = checkResponse(PublicApiLoader.getPredictions(checkpoint, context));
                                if (predictionsList != null) aggregator.addAll(predictionsList);
                            }
                        }
                    }
                    // An empty aggregate becomes null, so the caller sees null both when no
                    // request was made and when all requests failed.
                    if (aggregator.size() > 0) return aggregator;
                }
        }
        return null;
    }

    private List<PredictionTime> parse(String response) {
        Gson gson = new Gson();
        try {

            JsonObject   root           = gson.fromJson(response, JsonObject.class);
            // A reply without an objects field throws NullPointerException here, which
            // checkResponse catches rather than this method.
            JsonArray    objects        = root.get("objects").getAsJsonArray();
            List<PredictionTime> result = new ArrayList<>();

            for (JsonElement el : objects) {

                JsonObject object        = el.getAsJsonObject();
                int        checkpointID  = object.get("checkpoint_id").getAsInt();
                int        routeID       = object.get("route_id").getAsInt();

                // Each entry of an object's order array becomes one PredictionTime carrying that
                // object's route and checkpoint ids, so one object with two orders yields two
                // predictions.
                for (JsonElement jsonOrder : object.get("order").getAsJsonArray()) {
                    JsonObject order         = jsonOrder.getAsJsonObject();
                    // A "prediction" that is null or not an object fails the whole answer, as
                    // malformed JSON does.
                    JsonObject prediction    = (JsonObject) order.get("prediction");
                    result.add( new PredictionTime(
                            order      .get("car_id").getAsInt(),
                            routeID,
                            checkpointID,
                            prediction .get("time").getAsString(),
                            prediction .get("precise").getAsBoolean(),
                            order      .get("checkpoints_to_current").getAsInt(),
                            order      .get("distance").getAsDouble() ) );
                }
            }
            return result;

        } catch (JsonSyntaxException | ClassCastException e) {
            LogManager.logError(e, "PredictionsTask::parse", context);
            return null;
        }
    }

    private List<PredictionTime> checkResponse(Response response) {
        // Only a 200 reply is parsed; a null reply, another status or a failed parse gives null
        // and leaves the database unchanged.
        if (response != null && response.code() == 200) {
            try {
                List<PredictionTime> predictions = parse(response.body().string());
                // Reading the body has closed it already, even when the read failed.
                response.close();
                // An empty parsed list is treated like a failure, so the old predictions stay
                // stored.
                if (predictions != null && predictions.size() > 0) {
                    if (base != null) {
                        TransportDBHelper.getInstance(context).deletePredictions(base);
                    } else if (routeCheckpoint != null) {
                        TransportDBHelper.getInstance(context).deletePredictions(routeCheckpoint);
                    }
                    TransportDBHelper.getInstance(context).savePredictions(predictions);
                    return predictions;
                }
            } catch (IOException |  NullPointerException e) {
                LogManager.logError(e, "PredictionsTask::checkResponse", context);
            }
        } else if (response != null) {
            response.close();
        }
        return null;
    }

    @Override
    protected abstract void onPostExecute(List<PredictionTime> predictionTimes);
}
