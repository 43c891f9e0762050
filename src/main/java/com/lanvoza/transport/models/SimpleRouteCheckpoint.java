/*
 * Represents a route–checkpoint pair without order or direction. It queries TransportDBHelper for
 * arrival predictions, schedules and matching RouteCheckpoint rows, and caches the route,
 * checkpoint and route-checkpoint list after their first lookup. It also opens
 * RouteCheckpointActivity or ScheduleActivity, passing its IDs as Intent extras. A direction
 * chosen through segueToSchedule is stored and reused by later calls.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvoza.transport.activities.RouteCheckpointActivity;
import com.lanvoza.transport.activities.ScheduleActivity;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.interfaces.Accessible;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimpleRouteCheckpoint implements Accessible {
    public int routeID;
    public int checkpointID;

    /**
     * Set to -1 by the constructor, and to 1 or 0 by segueToSchedule(Context, boolean); the value
     * persists, so segueToSchedule(Context) sends the last direction chosen.
     */
    public int forward;

    private Route route;
    private Checkpoint checkpoint;
    private List<RouteCheckpoint> routeCheckpoints;

    public SimpleRouteCheckpoint(int routeID, int checkpointID) {
        this.routeID = routeID;
        this.checkpointID = checkpointID;
        this.forward = -1;
    }

    //Предсказание времени прибытия
    public List<PredictionTime> getPredictions(Context context, int minutes) {
        List<PredictionTime> predictions;
        // Checks hasTimes first, so a pair with no times skips the prediction query and gets an
        // empty list.
        if (this.hasTimes(context)) {
            predictions = TransportDBHelper.getInstance(context).getPredictions(this,minutes);
            for (PredictionTime prediction : predictions) {
                prediction.simpleRouteCheckpoint = this;
            }
        }
        else {
            predictions = new ArrayList<>();
        }
        return predictions;
    }

    public Route getRoute(Context context) {
        // Cached; if the helper returns null, the lookup is retried on the next call.
        if (this.route == null) {
            TransportDBHelper transportDBHelper = TransportDBHelper.getInstance(context);
            this.route = transportDBHelper.getRoute(this.routeID);
        }
        return this.route;
    }

    public void segueToMap(Activity activity) {
        activity.startActivity(this.getIntent(activity));
    }

    public List<ScheduleTime> getSchedules(int limit, String hourMinute, Context context) {
        List<ScheduleTime> schedules;
         schedules = TransportDBHelper.getInstance(context).getScheduleTimes(this, hourMinute, limit);
        for (ScheduleTime scheduleTime : schedules) {
            scheduleTime.simpleRouteCheckpoint = this;
        }
        return schedules;
    }

    /**
     * Unlike the limited overload, these two overloads do not set the back-reference on the
     * returned entries.
     */
    public List<ScheduleTime> getSchedules(Context context) {
        return TransportDBHelper.getInstance(context).getScheduleTimes(this);
    }

    public List<ScheduleTime> getSchedules(Context context, int forward) {
        return TransportDBHelper.getInstance(context).getScheduleTimes(this,forward);
    }

    public Intent getIntent(Activity activity) {
        Intent intent = new Intent(activity, RouteCheckpointActivity.class);
        // Extra keys "route" and "checkpoint" carry the two IDs.
        intent.putExtra("route",this.routeID);
        intent.putExtra("checkpoint",this.checkpointID);
        return intent;
    }

    public void segueToSchedule(Context context) {
        Intent intent = new Intent(context, ScheduleActivity.class);
        intent.putExtra("route",this.routeID);
        intent.putExtra("forward",this.forward);
        intent.putExtra("checkpoint",this.checkpointID);
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a Context that is not an
        // Activity, which Android requires.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void segueToSchedule(Context context, boolean forward) {
        // Stores the direction before building the intent, so it is both sent now and kept for
        // later calls.
        this.forward = (forward)? 1 : 0;
        Intent intent = new Intent(context, ScheduleActivity.class);
        intent.putExtra("route", this.routeID);
        intent.putExtra("checkpoint", this.checkpointID);
        intent.putExtra("forward", this.forward);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public boolean hasTimes(Context context) {
        TransportDBHelper transportDBHelper = TransportDBHelper.getInstance(context);
        return transportDBHelper.hasTimes(this);
    }

    public Checkpoint getCheckpoint(Context context) {
        if (this.checkpoint == null) {
            TransportDBHelper transportDBHelper = TransportDBHelper.getInstance(context);
            this.checkpoint = transportDBHelper.getCheckpoint(this.checkpointID);
        }
        return this.checkpoint;
    }

    private List<RouteCheckpoint> getRouteCheckpoints(Context context) {
        if (this.routeCheckpoints == null) {
            TransportDBHelper transportDBHelper = TransportDBHelper.getInstance(context);
            this.routeCheckpoints = transportDBHelper.getRouteCheckpoints(this.routeID, this.checkpointID);
        }

        return this.routeCheckpoints;
    }

    @Override
    public String contentDescription(Context context) {
        return String.format(Locale.getDefault(), "Пара маршрут-остановка, маршрут номер %s, остановка %s", this.getRoute(context).getTitle(), this.getCheckpoint(context).getTitle());
    }
}
