/*
 * Plain holder tying together a button's icon, its click listener and its accessibility text; all
 * three fields are public and can be reassigned after construction.
 */
package com.lanvoza.transport.models.meta;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ButtonDescription {
    public View.OnClickListener listener;
    public Drawable drawable;
    public String contentDescription;

    public ButtonDescription(Drawable drawable, View.OnClickListener listener, String contentDescription) {
        this.drawable = drawable;
        this.listener = listener;
        this.contentDescription = contentDescription;
    }
}
