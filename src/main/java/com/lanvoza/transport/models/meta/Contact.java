/*
 * Describes one way of reaching the service: an address such as a phone number, email or URL, a
 * short description, and a ContactType. The type picks three things: the spoken accessibility
 * text, the Device action run by contact, and the icon resource that getDrawable loads. WEBSITE
 * and MESSAGE_WEB share the same action, and MESSAGE_WEB shares the email icon.
 */
package com.lanvoza.transport.models.meta;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.lanvoza.transport.R;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.util.Device;

import java.util.Locale;

public class Contact implements Accessible {

    @Override
    public String contentDescription(Context context) {
        // Each branch puts the same fixed prefix first, but the order of the other two arguments
        // differs: email and phone give the address before the description, and the web types give
        // the description before the address.
        String s = "";
        switch (type) {
            case EMAIL:
                s = String.format(Locale.getDefault(), "%s, написать на электронную почту %s, для того что бы %s", "Способ связи с МКУ 'Пример' ", address, description);
                break;
            // MESSAGE_WEB falls through to WEBSITE, so both read as opening a site.
            case MESSAGE_WEB:
            case WEBSITE:
                s = String.format(Locale.getDefault(), "%s перейти на сайт %s %s", "Способ связи с МКУ 'Пример' ", description, address);
                break;
            case PHONE:
                s = String.format(Locale.getDefault(), "%s позвонить по номеру %s на %s", "Способ связи с МКУ 'Пример' ", address, description);
                break;
            // All four constants have their own case, so this branch is reached only by constants
            // added later; a null type throws NullPointerException at the switch before any case
            // is reached.
            default:
                s = String.format(Locale.getDefault(), "%s, %s, %s", "Способ связи с МКУ 'Пример' ", address, description);
                break;
        }
        return s;
    }

/**
 * ContactType defines the type of contact (how to contact the provider).
 */
public enum ContactType {
    PHONE, WEBSITE, EMAIL, MESSAGE_WEB;
}

    private String description;
    private String address;
    private ContactType type;

    public Contact(String address, String description, ContactType type) {
        this.address = address;
        this.description = description;
        this.type = type;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return the type
     */
    public ContactType getType() {
        return type;
    }

    /**
     * Hands the address to the current Device according to the type; a null type matches no
     * branch, so nothing happens.
     */
    public void contact(Activity activity) {
        Device device = Device.getCurrentDevice();
        if (getType() == ContactType.PHONE) {
            device.makeCall(activity, getAddress());
        } else if (getType() == ContactType.EMAIL) {
            device.sendEmail(activity, getAddress());
        } else if (getType() == ContactType.WEBSITE) {
            device.openWebsite(activity, getAddress());
        } else if (getType() == ContactType.MESSAGE_WEB) {
            device.openWebsite(activity, getAddress());
        }
    }

    /**
     * PHONE maps to the phone icon, and EMAIL and MESSAGE_WEB map to the email icon; WEBSITE, and
     * also a null type, fall through to the web icon.
     */
    private int getResource() {
        if (getType() == ContactType.PHONE) {
            return R.drawable.phone;
        } else if (getType() == ContactType.EMAIL) {
            return R.drawable.email;
        } else if (getType() == ContactType.MESSAGE_WEB) {
            return R.drawable.email;
        }
        return R.drawable.web;
    }

    public Drawable getDrawable(Context context) {
        // On API 21 and later the framework loads the resource with no theme; older versions go
        // through VectorDrawableCompat, which is needed when the resource is a vector drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(getResource(), null);
        } else {
            return VectorDrawableCompat.create(context.getResources(), getResource(), null);
        }
    }

}
