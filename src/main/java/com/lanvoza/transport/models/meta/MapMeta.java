/*
 * Gson fills this update description by reflection. The JSON key "pub_date" maps to pubDate, and
 * size and url map by their field names; there are no setters.
 */
package com.lanvoza.transport.models.meta;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Keeps a meta-information about available map update.
 */
public class MapMeta {
    @SerializedName("pub_date") private DateTime pubDate;
    private int size;
    private String url;

    public DateTime getPubDate() {
        return pubDate;
    }

    public int getSize() { return size; }

    public String getUrl() {
        return url;
    }
}
