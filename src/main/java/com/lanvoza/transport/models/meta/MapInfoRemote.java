/*
 * Adds the publication date of a downloadable map to the type, path, version and size it inherits.
 * The date is not part of equality, since equals is inherited from MapInfo.
 */
package com.lanvoza.transport.models.meta;

import com.lanvoza.transport.enums.MapType;

import java.util.Calendar;

/**
 * MapInfoRemote stores meta-information about map type, version and size.
 */
public class MapInfoRemote extends MapInfo {
    private final Calendar pubDate_;

    public MapInfoRemote(MapType mapType, String path, int version, int sizeMB, Calendar pubDate) {
        super(mapType, path, version, sizeMB);
        pubDate_ = pubDate;
    }

    public Calendar getPubDate() {
        return pubDate_;
    }
}
