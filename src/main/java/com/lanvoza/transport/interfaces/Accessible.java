package com.lanvoza.transport.interfaces;

import android.content.Context;

/**
 * Objects that give TalkBack a spoken description of themselves.
 */
public interface Accessible {
    /**
     * Returns the text read out for this object, used as the row's content description.
     */
    String contentDescription(Context context);
}
