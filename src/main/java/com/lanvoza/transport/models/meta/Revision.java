/*
 * Immutable record of a hash, date and type. toString joins them with single spaces in the order
 * type, date, hash, and it needs a non-null date.
 */
package com.lanvoza.transport.models.meta;

import org.joda.time.DateTime;

public class Revision {
    private final String hash;
    private final DateTime date;
    private final String type;

    public Revision(final String hash, final DateTime date, final String type){
        this.hash = hash;
        this.date = date;
        this.type = type;
    }

    public DateTime getDate(){
        return this.date;
    }

    public String getType(){
        return this.type;
    }

    public String getHash(){
        return this.hash;
    }

    @Override
    public String toString() {
        return this.type+" "+this.date.toString()+" "+this.hash;
    }
}
