package com.lanvoza.transport.models.interfaces;

import android.app.Activity;

/**
 * Searchable is a protocol for objects that can be used in search results.
 */
public interface Searchable {
    // Function returns the title of the search result.
    public String getTitle();
    // Function returns the subtitle of the search result.
    public String getSubtitle();
    // Shows detailed information about this object to the user.
    public void segue(Activity activity);
}
