/*
 * Describes what to show when a list is empty: a title and, optionally, a button title with its
 * click listener. The two constructors choose between the plain form and the form with a button.
 * Equality is by value so that two empty states can be compared.
 */
package com.lanvoza.transport.models.meta;

import android.view.View;

public class EmptyObject {
    private String title;
    private View.OnClickListener listener;
    private String buttonTitle;

    public EmptyObject(String title) {
        this.title  = title;
    }

    public EmptyObject(String title, View.OnClickListener listener, String buttonTitle) {
        this(title);
        this.listener = listener;
        this.buttonTitle = buttonTitle;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof EmptyObject)) {
            return false;
        } else {
            EmptyObject e = (EmptyObject)o;
            // Once either side has a button title or a listener, the title, button title and
            // listener must all match, with nulls matching only nulls. For example, title "A" with
            // button "Retry" does not equal a plain "A", because one buttonTitle is null and the
            // other is not.
            if (buttonTitle != null || e.buttonTitle != null || listener != null || e.listener != null) {
                if (!getTitle().equals(e.getTitle())
                        || !(buttonTitle == null ? e.buttonTitle == null : buttonTitle.equals(e.buttonTitle))
                        || !(listener == null ? e.listener == null : listener.equals(e.listener))) {
                    return false;
                }
                return true;
            }
            // Neither side has extras, so only the titles decide; getTitle must be non-null on
            // this side.
            return getTitle().equals(e.getTitle());
        }
    }
}
