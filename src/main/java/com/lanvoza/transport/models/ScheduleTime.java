/*
 * Holds one planned arrival of a route at a checkpoint: date and time strings plus service flags.
 * The route and checkpoint are fetched by ID on first request. The getSchedules methods of
 * RouteCheckpoint or SimpleRouteCheckpoint set the matching back-reference after loading.
 * contentDescription builds spoken text from the time, titles and flags.
 */
package com.lanvoza.transport.models;

import android.content.Context;

import com.lanvoza.transport.interfaces.Accessible;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScheduleTime implements Accessible {
    private int route_id;
    private int checkpoint_id;

    private Route route;
    private Checkpoint checkpoint;

    /**
     * Not set by the constructor; only one of these two is set, depending on which class's
     * getSchedules loaded this entry, so the other stays null.
     */
    public RouteCheckpoint routeCheckpoint;
    public SimpleRouteCheckpoint simpleRouteCheckpoint;

    private String date;
    private String time;

    private boolean is_big;
    private boolean physically_challenged_support;
    private boolean short_trip;
    private boolean is_end;
    private boolean is_forward;
    private boolean is_primary;
    /**
     * contentDescription compares this to the literal "None"; any other value counts as extra
     * information.
     */
    private String dop_time;

    /**
     * Parsed once from date and time and then reused.
     */
    private DateTime dateTime;

    private int order;

    private static DateTimeFormatter formatter;

    /**
     * The parameter order differs from the field order (is_primary comes before is_forward, and
     * is_big comes near the end), so callers must follow this signature.
     */
    public ScheduleTime(int route_id, int checkpoint_id, String date, String time,
                        boolean physically_challenged_support, boolean short_trip, boolean is_end,
                        boolean is_primary, boolean is_forward, int order, boolean is_big, String dop_time) {
        this.route_id = route_id;
        this.checkpoint_id = checkpoint_id;
        this.date = date;
        this.time = time;
        this.is_big = is_big;
        this.physically_challenged_support = physically_challenged_support;
        this.short_trip = short_trip;
        this.is_end = is_end;
        this.is_primary = is_primary;
        this.is_forward = is_forward;
        this.order = order;
        this.dop_time=dop_time;
    }

    public String getDop_time(){return this.dop_time;}

    public int getRouteID() {
        return this.route_id;
    }

    public int getCheckpointID() {
        return this.checkpoint_id;
    }

    public boolean isEnd() {
        return this.is_end;
    }

    public boolean isForward() {
        return this.is_forward;
    }

    public boolean isPrimary() {
        return this.is_primary;
    }

    public boolean isBig() {
        return this.is_big;
    }

    public boolean isPhysicallyChallengedSupport() {
        return this.physically_challenged_support;
    }

    public boolean isShortTrip() {
        return this.short_trip;
    }

    public String getTime() {
        return this.time;
    }

    public String getDate() {
        return this.date;
    }

    public int getOrder() { return this.order; }

    public Route getRoute(Context context) {
        if (this.route == null) {
            this.route = Route.get(this.getRouteID(), context);
        }
        return this.route;
    }

    public Checkpoint getCheckpoint(Context context) {
        if (this.checkpoint == null) {
            this.checkpoint = Checkpoint.get(this.getCheckpointID(), context);
        }
        return this.checkpoint;
    }

    /**
     * Date, dop_time and service flags are not compared, so entries with the same time, route,
     * checkpoint, order, direction and primary flag are equal even on different dates.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof ScheduleTime)) return false;

        ScheduleTime oScheduleTime = (ScheduleTime) o;
        boolean isEqual = true;
        isEqual = isEqual && oScheduleTime.getOrder() == this.getOrder();
        isEqual = isEqual && oScheduleTime.getCheckpointID() == this.getCheckpointID();
        isEqual = isEqual && oScheduleTime.getRouteID() == this.getRouteID();
        isEqual = isEqual && oScheduleTime.isForward() == this.isForward();
        isEqual = isEqual && oScheduleTime.isPrimary() == this.isPrimary();
        isEqual = isEqual && oScheduleTime.getTime().equals(this.getTime());

        return isEqual;
    }

    /**
     * Created on first request and shared by all instances.
     */
    public static DateTimeFormatter getFormatter() {
        if (formatter == null) {
            formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
        }
        return formatter;
    }

    private DateTime getDateTime() {
        if (this.dateTime == null) {
            // Date and time are joined with one space to match the pattern yyyy-MM-dd HH:mm; a
            // string that doesn't match makes Joda throw IllegalArgumentException.
            this.dateTime = ScheduleTime.getFormatter().parseDateTime(this.date+" "+this.time);
        }
        return dateTime;
    }

    @Override
    public String contentDescription(Context context) {
        // Formatted with the device's default locale.
        String time_description = String.format(Locale.getDefault(),"Плановое время прибытия %s маршрута номер %s на остановку %s", this.time, this.getRoute(context).getTitle(), this.getCheckpoint(context).getTitle());
        // The extra-information note is added if dop_time is not "None" or if this is a short
        // trip.
        if (!this.getDop_time().equals("None") | isShortTrip()){
            time_description = time_description + " по данному времени имеется дополнительная информация ";
        }
        // Added separately, so both notes can appear together.
        if (this.isPhysicallyChallengedSupport()) {
            time_description = time_description + " имеется поддержка граждан с ограниченными возможностями";
        }
        return time_description;
    }
}
