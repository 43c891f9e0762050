/*
 * Pairs an hour label string with its list of schedule times; both are fixed at construction.
 */
package com.lanvoza.transport.models;

import java.util.List;

public class Hour {

    private List<ScheduleTime> minutes;
    private String hour;

    public Hour(List<ScheduleTime> minutes, String hour) {
        this.minutes = minutes;
        this.hour = hour;
    }

    public List<ScheduleTime> getMinutes() {
        return minutes;
    }

    public String getHour() {
        return hour;
    }
}
