/*
 * Builds a new WidgetFactoryAdapter on the application context for each list view request from the
 * host.
 */
package com.lanvoza.transport.widgets.v14;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new WidgetFactoryAdapter(getApplicationContext(),intent));
    }
}
