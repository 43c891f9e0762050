/*
 * Shared base for transport objects that draw themselves on a Google map. Subclasses implement
 * draw and show and record the polylines and markers they add in a list that is created on first
 * use. erase removes those shapes from the map and empties the list. The class also carries the id
 * and name, reads them back from a Parcel, and maps a type string to an ObjectType.
 */
package com.lanvoza.transport.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.interfaces.Searchable;

import java.util.ArrayList;
import java.util.List;

public abstract class TransportBase implements Parcelable, Searchable, Accessible {

    static String ID = "id", NAME = "name", DESCRIPTION = "description";
    public int id;
    protected String name;
    private List<Object> drawings;

    public TransportBase() {}

    public abstract void draw(GoogleMap gm, Context context);
    public abstract void show(GoogleMap gm, Context context);
    /**
     * Only Polyline and Marker entries are removed from the map. Entries of any other kind are
     * skipped, but clear still drops them from the list.
     */
    public void erase() {
        for (Object drawing:
                getDrawings()) {
            if (drawing != null) {
                if (drawing instanceof Polyline) {
                    ((Polyline) drawing).remove();
                } else if (drawing instanceof Marker) {
                    ((Marker) drawing).remove();
                }
            }
        }
        getDrawings().clear();
    }

    public List<Object> getDrawings() {
        if (drawings == null) {
            drawings = new ArrayList<>();
        }
        return drawings;
    }

    public TransportBase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getID() { return id; }
    /**
     * Never null: a missing name gives an empty title, so toString is empty as well.
     */
    public String getTitle() { return name == null ? "" : name; }
    public String getSubtitle() { return null; }
    public ObjectType getType() { return ObjectType.UNKNOWN; }

    public String toString() {
        return getTitle();
    }

    // parcelable
    public TransportBase(Parcel in) {
        // Reads the id and then the name. Any matching write must use the same order, because
        // Parcel data carries no field names.
        id = in.readInt();
        name = in.readString();
    }

    /**
     * Compares the string against each constant's toString. Any other string gives UNKNOWN, and a
     * null type throws NullPointerException.
     */
    public static ObjectType determineObjectType(String type) {
        ObjectType result = ObjectType.UNKNOWN;

        if (type.equals(ObjectType.CHECKPOINT.toString())) {
            result = ObjectType.CHECKPOINT;
        } else if (type.equals(ObjectType.ROUTE.toString())) {
            result = ObjectType.ROUTE;
        }

        return result;
    }
}
