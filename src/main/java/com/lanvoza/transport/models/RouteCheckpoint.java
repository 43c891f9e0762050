/*
 * Models one stop of a route in one direction, at a given position and with a primary flag. Gson
 * fills routeID and checkpointID from JSON keys route_id and checkpoint_id. Route, checkpoint and
 * map navigation go through a SimpleRouteCheckpoint for the same IDs, looked up once from
 * TransportDBHelper and cached. Schedule queries also go to the helper, and each returned
 * ScheduleTime gets a reference back to this object.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.interfaces.Accessible;

import java.util.List;
import java.util.Locale;

public class RouteCheckpoint implements Accessible {

    @SerializedName("checkpoint_id")
    public int checkpointID;
    @SerializedName("route_id")
    public int routeID;

    public boolean forward;
    public int order;
    public boolean primary;

    /**
     * Filled on the first call to getSimpleRouteCheckpoint, so whichever of getRoute,
     * getCheckpoint, segueToMap or contentDescription runs first does the database lookup.
     */
    private SimpleRouteCheckpoint simpleRouteCheckpoint;

    public RouteCheckpoint(int routeID, int checkpointID, int order, boolean forward, boolean primary) {
        this.routeID = routeID;
        this.checkpointID = checkpointID;
        this.order = order;
        this.forward = forward;
        this.primary = primary;
    }

    public SimpleRouteCheckpoint getSimpleRouteCheckpoint(Context context) {
        // If the helper returns null, the field stays null and the lookup is repeated on the next
        // call.
        if (this.simpleRouteCheckpoint == null) {
            this.simpleRouteCheckpoint = TransportDBHelper.getInstance(context).getSimpleRouteCheckpoint(this.routeID, this.checkpointID);
        }
        return this.simpleRouteCheckpoint;
    }

    public Route getRoute(Context context) {
        return this.getSimpleRouteCheckpoint(context).getRoute(context);
    }

    public Checkpoint getCheckpoint(Context context) {
        return this.getSimpleRouteCheckpoint(context).getCheckpoint(context);
    }

    /**
     * Passes limit and hourMinute straight to the helper, then sets the back-reference so each
     * ScheduleTime can reach this route checkpoint.
     */
    public List<ScheduleTime> getSchedules(int limit, String hourMinute, Context context) {
        List<ScheduleTime> scheduleTimes = TransportDBHelper.getInstance(context).getScheduleTimes(this, hourMinute, limit);
        for(ScheduleTime scheduleTime : scheduleTimes) {
            scheduleTime.routeCheckpoint = this;
        }

        return scheduleTimes;
    }

    List<ScheduleTime> getSchedules(Context context) {
        // Same query as the public overload, but with no time filter (null) and a limit of 0.
        List<ScheduleTime> scheduleTimes = TransportDBHelper.getInstance(context).getScheduleTimes(this, null, 0);

        for (ScheduleTime scheduleTime : scheduleTimes) {
            scheduleTime.routeCheckpoint = this;
        }

        return scheduleTimes;
    }

    public void segueToMap(Activity context) {
        this.getSimpleRouteCheckpoint(context).segueToMap(context);
    }

    public String getTitle() {
        // The label depends only on forward, giving one of two fixed Russian strings.
        return (this.forward) ? "Прямое направление" : "Обратное направление";
    }

    public boolean hasTimes(Context context) {
        TransportDBHelper transportDBHelper = TransportDBHelper.getInstance(context);
        return transportDBHelper.hasTimes(this);
    }

    /**
     * Compares all five data fields, so the same route and checkpoint with a different order or
     * direction are not equal; the cached simpleRouteCheckpoint is not compared.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof RouteCheckpoint)) return false;

        RouteCheckpoint oRouteCheckpoint = (RouteCheckpoint) o;
        boolean isEqual = true;
        isEqual = isEqual && oRouteCheckpoint.primary == this.primary;
        isEqual = isEqual && oRouteCheckpoint.forward == this.forward;
        isEqual = isEqual && oRouteCheckpoint.routeID == this.routeID;
        isEqual = isEqual && oRouteCheckpoint.checkpointID == this.checkpointID;
        isEqual = isEqual && oRouteCheckpoint.order == this.order;

        return isEqual;
    }

    public String toString() {
        return "Route  " + this.routeID + " Checkpoint ID " + this.checkpointID + " Order " + this.order
                + " Forward " + this.forward + " Primary " + this.primary;
    }

    @Override
    public String contentDescription(Context context) {
        Checkpoint checkpoint;
        // Forward travel heads towards the route's last checkpoint and reverse travel towards its
        // first; that end stop fills the "towards" part of the text.
        if (this.forward) {
            checkpoint = this.getSimpleRouteCheckpoint(context).getRoute(context).getLastCheckpoint(context);
        }
        else {
            checkpoint = this.getSimpleRouteCheckpoint(context).getRoute(context).getFirstCheckpoint(context);
        }
        if (checkpoint != null) {
        // If the checkpoint has no title, its name is left out of the sentence.
        if (this.getCheckpoint(context).getTitle() == null) {
            // The end checkpoint goes in through %s, so its toString supplies the text.
            return String.format(Locale.getDefault(),
                    "Порядковый элемент рейса для маршрута номер %s,порядковый номер остановки в рейсе %d, в сторону остановки %s",
                    this.getRoute(context).getTitle(), this.order, checkpoint);
        } else {
            return String.format(Locale.getDefault(),
                    "Порядковый элемент рейса для маршрута номер %s и остановки %s, порядковый номер остановки в рейсе %d, в сторону остановки %s",
                    this.getRoute(context).getTitle(), this.getCheckpoint(context).getTitle(), this.order, checkpoint);
        }
        } else {
            // If no end checkpoint is found, the "towards" clause is dropped.
            return String.format(Locale.getDefault(),
                    "Порядковый элемент рейса для маршрута номер %s и остановки %s, порядковый номер остановки в рейсе %d",
                    this.getRoute(context).getTitle(), this.getCheckpoint(context).getTitle(), this.order );
        }
    }
}
