/*
 * Holds one scheduled shutdown of a traffic light, with its start and end. Gson fills the traffic
 * light id from the traffic_light_id key. The class formats the time window and the day as text
 * and builds a web page address from the traffic light id.
 */
package com.lanvoza.transport.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class TrafficLightShutdown {
    public int id;
    public String name, description;
    @SerializedName("traffic_light_id")
    public int trafficLightID;
    public DateTime start, end;

    public TrafficLightShutdown(int id, String name, String description, DateTime start, DateTime end,
                                int trafficLightID) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.start = start;
        this.end = end;
        this.trafficLightID = trafficLightID;
    }

    /**
     * transient keeps Gson from writing or reading this cache. It is built once, for example
     * "08:00 - 17:30".
     */
    private transient String interval;
    public String getInterval() {
        if (interval == null) {
            interval = start.toString("HH:mm") + " - " + end.toString("HH:mm");
        }
        return interval;
    }

    public Integer getID() { return id; }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other == this) {
            result = true;
        } else if (other instanceof TrafficLightShutdown) {
            TrafficLightShutdown that = (TrafficLightShutdown) other;
            // Equal when the start day, the description and the id all match; the start time of
            // day, the end and the name are not compared.
            result = this.getDate().equals(that.getDate()) && this.description.equals(that.description) && this.getID().equals(that.getID());
        }

        return result;
    }

    public String getDate() {
        return start.toString("dd.MM.yyyy");
    }

    public String url() {
        return "https://city-transit.example/светофоры/" + trafficLightID + "/";
    }
}
