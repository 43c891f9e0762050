/*
 * Holds one news item: title, link, publish date and excerpt. equals compares only title and link,
 * ignoring date and excerpt, and toString returns the title.
 */
package com.lanvoza.transport.models;

import org.joda.time.DateTime;

public class NewsEntry {
    private String title;
    private String excerpt;
    private String link;
    private DateTime publish_date;

    public NewsEntry(String title, String link, DateTime publish_date, String excerpt) {
        this.title = title;
        this.link  = link;
        this.publish_date  = publish_date;
        this.excerpt = excerpt;
    }
    /**
     * A null title or link on this entry makes the comparison throw, because equals is called on
     * them.
     */
    public boolean equals(Object object){
        if(object == this) return true;
        if(!(object instanceof NewsEntry)) return false;
        NewsEntry entry = (NewsEntry)object;
        return getTitle().equals(entry.getTitle()) &&
                getLink().equals(entry.getLink());
    }
    public String getTitle(){
        return title;
    }
    public String getExcerpt(){ return excerpt;}
    public String getLink(){
        return link;
    }
    public DateTime getDate(){
        return publish_date;
    }
    public String toString() {
        return title;
    }
}
