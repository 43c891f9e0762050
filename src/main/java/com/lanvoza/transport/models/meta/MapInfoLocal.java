/*
 * Describes a map stored on the device; isValid is true only when a path is present, because the
 * path may be null.
 */
package com.lanvoza.transport.models.meta;

import com.lanvoza.transport.enums.MapType;

public class MapInfoLocal extends MapInfo {
    public MapInfoLocal(MapType mapType, String path, int version, int sizeMB) {
        super(mapType, path, version, sizeMB);
    }

    public boolean isValid() {
        return this.getPath() != null;
    }
}
