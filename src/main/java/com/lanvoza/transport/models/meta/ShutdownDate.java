/*
 * Groups the traffic-light shutdowns under a date string, kept exactly as it was given. Two
 * instances are equal when their date strings match, whatever their lists hold, so each date
 * stands for one group.
 */
package com.lanvoza.transport.models.meta;

import com.lanvoza.transport.models.TrafficLightShutdown;

import java.util.List;

/**
 * ShutdownDate stores the list of shutdowns that start on given date.
 */
public class ShutdownDate {
    private String date;
    private List<TrafficLightShutdown> shutdowns;

    public ShutdownDate(String date, List<TrafficLightShutdown> shutdowns) {
        this.date = date;
        this.shutdowns = shutdowns;
    }

    public List<TrafficLightShutdown> getShutdowns() {
        return shutdowns;
    }

    public String getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ShutdownDate)) {
            return false;
        } else {
            ShutdownDate s = (ShutdownDate)o;
            // Only the date string is compared and the shutdown list is ignored; getDate must be
            // non-null on this side.
            return this.getDate().equals(s.getDate());
        }
    }
}
