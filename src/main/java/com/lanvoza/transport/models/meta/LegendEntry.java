/*
 * Holds one row of the map legend: a title, a subtitle, and one visual marker. The marker is a
 * Drawable, a color int or a View, depending on which public constructor is used. The markers that
 * were not given stay null, or 0 for the color.
 */
package com.lanvoza.transport.models.meta;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanvoza.transport.interfaces.Accessible;

/**
 * LegendEntry represents one entry of map legend.
 */
public class LegendEntry implements Accessible {
    private String title;
    private String subtitle;
    private Drawable image;
    /**
     * An unset color reads as 0, which cannot be told apart from a color that was really passed as
     * 0.
     */
    private int color;
    private View view;

    /**
     * Private, so every entry has to come through a constructor that also sets a marker.
     */
    private LegendEntry(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public LegendEntry(String title, String subtitle, Drawable image) {
        this(title, subtitle);
        this.image = image;
    }

    public LegendEntry(String title, String subtitle, int color) {
        this(title, subtitle);
        this.color = color;
    }

    public LegendEntry(String title, String subtitle, View view) {
        this(title, subtitle);
        this.view = view;
    }

    public Drawable getImage() {
        return image;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public View getView() {
        return view;
    }

    @Override
    public String contentDescription(Context context) {
        // Adds the title and a space, then the subtitle, skipping any that are null. With title
        // "Bus" and no subtitle, the result is the fixed prefix followed by "Bus ".
        String s = "Элемент легенды ";
        if (getTitle() != null) {
            s += (getTitle() + " ");
        }
        if (getSubtitle() != null) {
            s += getSubtitle();
        }
        return s;
    }

}
