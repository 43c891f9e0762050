/*
 * Holds a remembered search result as just an ID and an object type, plus a Context. It is
 * resolved into a Checkpoint or Route on first use. Title, subtitle, description and navigation
 * all delegate to that resolved object. Only checkpoint entries report a coordinate.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.lanvoza.transport.enums.ObjectType;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.interfaces.Geocode;

public class SearchHistoryEntry implements Geocode, Accessible {
    private final ObjectType objectType;
    private final Integer transportBaseID;
    /**
     * Kept because getTransportBase takes no argument but needs a Context for the lookup.
     */
    private final Context context;

    private TransportBase transportBase;

    public SearchHistoryEntry(Integer transportBaseID, ObjectType objectType, Context context) {
        this.transportBaseID = transportBaseID;
        this.objectType = objectType;
        this.context = context;
    }

    public Integer getTransportBaseID() {
        return this.transportBaseID;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public TransportBase getTransportBase() {
        // Only CHECKPOINT and ROUTE types resolve; any other type, or a null lookup, leaves the
        // field null, and the lookup is retried on the next call.
        if (this.transportBase == null) {
            if (this.getObjectType() == ObjectType.CHECKPOINT) {
                this.transportBase = Checkpoint.get(this.getTransportBaseID(), this.context);
            }
            else if (this.getObjectType() == ObjectType.ROUTE) {
                this.transportBase = Route.get(this.getTransportBaseID(), this.context);
            }
        }
        return this.transportBase;
    }

    /**
     * Like getSubtitle, an unresolved entry gives null here and in toString and
     * contentDescription.
     */
    @Override
    public String getTitle() {
        return this.getTransportBase() != null ? this.getTransportBase().getTitle() : null;
    }

    @Override
    public String getSubtitle() {
        String subtitle = null;
        if (this.getTransportBase() != null) {
            subtitle = this.getTransportBase().getSubtitle();
        }

        return subtitle;
    }

    @Override
    public String toString(){
        return this.getTitle();
    }

    @Override
    public LatLng getCoordinate() {
        // The cast relies on a CHECKPOINT entry always resolving to a Checkpoint; every other type
        // gets null.
        if (this.getObjectType() == ObjectType.CHECKPOINT) {
            return ((Checkpoint)this.getTransportBase()).getCoordinate();
        }
        return null;
    }

    @Override
    public void segue(Activity context) {
        // Unlike the title methods, there is no null check here, so the entry must resolve.
        this.getTransportBase().segue(context);
    }

    public Context getContext() { return this.context; }

    @Override
    public String contentDescription(Context context) {
       // Uses the Context passed in for the description, while the lookup itself uses the stored
       // one.
       return this.getTransportBase() != null ? this.getTransportBase().contentDescription(context) : null;
    }
}
