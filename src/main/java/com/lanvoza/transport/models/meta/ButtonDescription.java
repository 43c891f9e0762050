package com.lanvoza.transport.models.meta;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Plain holder pairing an icon, a click handler and an accessibility label for one button.
 */
public class ButtonDescription {
    public View.OnClickListener listener;
    public Drawable drawable;
    public String contentDescription;

    public ButtonDescription(Drawable d, View.OnClickListener l, String s) {
        drawable = d;
        listener = l;
        contentDescription = s;
    }
}
