/*
 * Common base for descriptions of a map file, with its type, path, version and size in MB. All
 * four are fixed when the object is built. The -1 constants mark a version or size that is not
 * known. Subclasses add only local validity or a publication date, so equality is decided entirely
 * here.
 */
package com.lanvoza.transport.models.meta;

import com.lanvoza.transport.enums.MapType;

public abstract class MapInfo {
    final public static String MBTILES = "mbtiles";

    public final static int MAP_VERSION_UNKNOWN = -1;
    public final static int MAP_SIZE_UNKNOWN = -1;

    private final MapType mapType_;
    private final String path_;
    private final int version_;
    private final int sizeMB_;

    public MapInfo(MapType mapType, String path, int version, int sizeMB) {
        this.mapType_ = mapType;
        this.path_ = path;
        this.version_ = version;
        this.sizeMB_ = sizeMB;
    }

    public MapType getMapType() {
        return mapType_;
    }

    public String getPath() {
        return path_;
    }

    public int getVersion() {
        return version_;
    }

    public int getSizeMB() {
        return sizeMB_;
    }

    public String getMapFileName() {
        // Takes the text after the last "/", so "maps/city.mbtiles" gives "city.mbtiles"; a path
        // with no slash is returned whole.
        String[] spl = path_.split("/");
        return spl[spl.length - 1];
    }

    /**
     * Only the exact, case-sensitive string "mbtiles" is accepted; any other string throws
     * IllegalArgumentException.
     */
    public static MapType getMapTypeFromString(final String mapTypeStr) {
        if (mapTypeStr.equals(MBTILES)) {
            return MapType.MBTILES;
        }
        throw new IllegalArgumentException("bad map type string: " + mapTypeStr);
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MapInfo)) {
            return false;
        }

        final MapInfo o = (MapInfo)other;
        // Path and size are ignored, so a local and a remote map with the same version and type
        // count as equal.
        return o.getVersion() == this.version_ && o.getMapType() == this.mapType_;
    }
}
