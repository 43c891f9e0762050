/*
 * Fetches schedule times in the background from the public API and hands them to a subclass's
 * onPostExecute. The source is one base, one route checkpoint, or every favorite checkpoint whose
 * times are not all loaded. doInBackground picks the source from whichever field the constructor
 * set. It passes each HTTP response to checkResponse, which parses the JSON body with parse and
 * saves any parsed list to the database before returning it. Failures yield null instead of an
 * exception, so onPostExecute must accept a null list.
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
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.TransportBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * Task to retrieve ScheduleTimes from the public API
 *
 * */
public abstract class ScheduleTimesRequest extends AsyncTask<Void, Void, List<ScheduleTime>> {

    //region Fields

    private TransportBase base;
    /**
     * Used only when base is null; when both are null, the favorites are loaded instead.
     */
    private SimpleRouteCheckpoint routeCheckpoint;
    /**
     * Shared by the API calls, the database helper and error logging.
     */
    private Context context;

    //endregion

    //region Constructor

    /**
     * {@link ScheduleTimesRequest#ScheduleTimesRequest(TransportBase, Context)} {@link ScheduleTimesRequest#ScheduleTimesRequest(SimpleRouteCheckpoint, Context)}
     *  @param context   The Context
     */
    protected ScheduleTimesRequest(Context context) {
        // Leaves both base and routeCheckpoint null, which sends doInBackground down the favorites
        // path.
        this.context = context;
    }

    /**
     * Instantiate a new {@link ScheduleTimesRequest}
     *  @param base    The base
     * @param context The Context
     */
    protected ScheduleTimesRequest(TransportBase base, Context context) {
        // Sets only base, so doInBackground takes the first branch.
        this(context);
        this.base = base;
    }


    /**
     * Instantiate a new {@link ScheduleTimesRequest}
     * @param routeCheckpoint    The routeCheckpoint
     * @param context The Context
     */
    protected ScheduleTimesRequest(SimpleRouteCheckpoint routeCheckpoint, Context context) {
        // Sets only routeCheckpoint, so doInBackground takes the second branch unless a subclass
        // also sets base.
        this(context);
        this.routeCheckpoint = routeCheckpoint;
    }

    /**
     * @return The loaded times, or null if none were loaded
     */
    @Override
    protected List<ScheduleTime> doInBackground(Void... params) {
        List<ScheduleTime> times = null;
        // base wins over routeCheckpoint if both are somehow set.
        if(base != null) {
            times = checkResponse(PublicApiLoader.getTimes(base, context));
        } else if(routeCheckpoint != null) {
            times = checkResponse(PublicApiLoader.getTimes(routeCheckpoint, context));
        } else {
            List<ScheduleTime> scheduleTimes = new ArrayList<>();
            List<Favorite> favorites = TransportDBHelper.getInstance(context).getFavorites();
            for (Favorite favorite : favorites) {
                // Favorites whose times are already fully loaded cause no request.
                if(!favorite.isAllTimesLoaded(context)) {
                    Object object = favorite.getObject(context);
                    // Favorites that resolve to anything other than a SimpleRouteCheckpoint are
                    // skipped in this path.
                    if (object instanceof SimpleRouteCheckpoint) {
                        List<ScheduleTime> scheduleTimeList = checkResponse(PublicApiLoader.getTimes((SimpleRouteCheckpoint) object, context));
                        if (scheduleTimeList != null) {
                            scheduleTimes.addAll(scheduleTimeList);
                        }
                    }
                }
            }
            // An empty combined list becomes null, so callers see the same "nothing loaded" value
            // as the single-request branches.
            if(scheduleTimes.size() > 0) times = scheduleTimes;
        }
        return times;
    }

    /**
     * Parse the times to a ScheduleTime object
     * @param json The json to be parsed
     * @return The parsed times, or null if the json is malformed
     */
    private List<ScheduleTime> parse(String json) {
        List<ScheduleTime> scheduleTimeList = new ArrayList<>();
        Gson gson = new Gson();
        JsonArray response;
        try {
            // Any missing key such as "objects", "dop_times" or "checkpoint" throws a
            // NullPointerException or IllegalStateException, handled below as a syntax error is.
            response = gson.fromJson(json, JsonObject.class).get("objects").getAsJsonArray();
            // Every parsed time is stamped with the current app date, not a date from the
            // response.
            String dayString = AppConstants.getDate().toString("yyyy-MM-dd");
            for (JsonElement responseObject : response) {
                JsonObject object = responseObject.getAsJsonObject();
                boolean is_forward = object.get("is_forward").getAsBoolean();
                boolean is_primary = object.get("is_primary").getAsBoolean();

                Set<Map.Entry<String, JsonElement>> entries = object.get("dop_times").getAsJsonObject().entrySet();
                List<String> veryBigCarTimes = Arrays.asList(gson.fromJson(object.get("very_big_car_times"), String[].class));
                boolean is_end = object.get("is_end").getAsBoolean();
                int order = object.get("order").getAsInt();

                int route_id = object.get("route_id").getAsInt();
                int checkpoint_id = ((JsonObject) object.get("checkpoint")).get("id").getAsInt();
                String[] times = gson.fromJson(object.get("times"), String[].class);

                List<String> short_trips = Arrays.asList(gson.fromJson(object.get("short_trip"), String[].class));
                List<String> challenged_times = Arrays.asList(gson.fromJson(object.get("physically_challenged_support"), String[].class));

                // Each entry in "times" yields exactly one ScheduleTime; the flags below are
                // linear searches using exact string equality.
                for (String time : times) {
                    boolean challenged = false;
                    for (String challenged_time : challenged_times) {
                        if(challenged_time.equals(time)) {
                            challenged = true;
                            break;
                        }
                    }
                    boolean short_trip = false;
                    for (String short_trip_time : short_trips) {
                        if(short_trip_time.equals(time)) {
                            short_trip = true;
                            break;
                        }
                    }
                    boolean very_big_car = false;
                    for (String veryBigCarTime : veryBigCarTimes) {
                        if(veryBigCarTime.equals(time)){
                            very_big_car = true;
                            break;
                        }
                    }
                    // Names of all additional schedules containing this time, joined with "$"
                    String additional_names = "None";

                    // Walks every additional schedule; the break at the match stops the inner
                    // loop, so each schedule name is added at most once per time. Example: if
                    // "08:15" appears in schedules named A and B, additional_names becomes "A$B".
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        JsonObject dopObject = entry.getValue().getAsJsonObject();
                        JsonArray dayTimesArray = dopObject.get("times").getAsJsonArray();
                        for(JsonElement dayTimes : dayTimesArray) {
                            String dayTimesString = dayTimes.getAsString();
                            if(dayTimesString.equals(time)) {
                                if(additional_names.equals("None")) {
                                    additional_names = dopObject.get("name").getAsString();
                                } else {
                                    additional_names += "$" + dopObject.get("name").getAsString();
                                }
                                break;
                            }
                        }
                    }
                    // A new ScheduleTime is built for each time string, combining the per-object
                    // fields with the per-time flags.
                    scheduleTimeList.add(new ScheduleTime(route_id, checkpoint_id, dayString, time, challenged, short_trip, is_end, is_primary, is_forward, order, very_big_car, additional_names));
                }
            }
        } catch (JsonSyntaxException | NullPointerException | IllegalStateException ex) {
            LogManager.logError(ex, "ScheduleTimesRequest::parse", context);
            // The partly built list is discarded, so checkResponse saves nothing for a response
            // that fails to parse.
            scheduleTimeList = null;
        }

        return scheduleTimeList;
    }

    /**
     * Turns an HTTP response into a saved list of times, or null if the response is missing, its
     * code is not 200, reading the body fails, or parsing fails.
     */
    private List<ScheduleTime> checkResponse(Response response) {
        List<ScheduleTime> result = null;
        if (response != null && response.code() == 200) {
            try {
                String data = response.body().string();
                result = parse(data);
                if (result != null) {
                    // Saving happens here, before the list reaches onPostExecute, so results are
                    // persisted even if the caller ignores them.
                    TransportDBHelper.getInstance(context).saveScheduleTimes(result, context);
                }
            } catch (IOException ex) {
                LogManager.logError(ex, "ScheduleTimesRequest::doInBackground", context);
            }
        } else if (response != null) {
            // Responses with a code other than 200 are closed without being read.
            response.close();
        }
        return result;
    }

    /**
     * Is executed in the UI-Thread after {@link #doInBackground(Void...)}
     *
     * @param result Data for this task
     */
    @Override
    protected abstract void onPostExecute(List<ScheduleTime> result);

    //endregion
}
