/*
 * Drives the favourites widget. updateWidget gives each instance a refresh button that broadcasts
 * back to this provider, a list fed by WidgetService, and a template intent for
 * RouteCheckpointActivity that the rows fill in. A refresh broadcast, also sent when the first
 * instance is enabled, starts a TimesRequest. When the request finishes, onUpdate rebuilds every
 * instance of this widget. Each rebuild then calls notifyAppWidgetViewDataChanged, which makes the
 * factory reload its favourites.
 */
package com.lanvoza.transport.widgets.v14;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.widget.RemoteViews;

import com.lanvoza.transport.R;
import com.lanvoza.transport.activities.RouteCheckpointActivity;
import com.lanvoza.transport.tasks.TimesRequest;

public class WidgetTimesV14Provider extends AppWidgetProvider {
    private static final String WIDGET_REFRESH_BUTTON = "TGT_PACKAGE.WIDGET_REFRESH_BUTTON";
    private static final String LOG_TAG = "WIDGET_LOG";

    void updateWidget(Context context, AppWidgetManager manager, int widgetID) {
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_times_v14);

        rView.setOnClickPendingIntent(R.id.refresh,
                getPendingSelfIntent(context, WIDGET_REFRESH_BUTTON));


        Intent targetIntent = new Intent(context, RouteCheckpointActivity.class);
        // The template must be mutable so the host can merge each row's fill-in extras into it.
        PendingIntent targetPI = PendingIntent.getActivity(
                context,
                0,
                targetIntent,
                PendingIntent.FLAG_MUTABLE
        );

        rView.setPendingIntentTemplate(R.id.list, targetPI);

        // Same rasterizing approach as WidgetFactoryAdapter.setImage, applied to the refresh icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            rView.setImageViewResource(R.id.refresh, R.drawable.vector_refresh);
        } else {
            Drawable icon = AppCompatDrawableManager.get().getDrawable(context, R.drawable.vector_refresh);
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            rView.setImageViewBitmap(R.id.refresh, bitmap);
        }

        Intent intent = new Intent(context, WidgetService.class);
        // Adding the widget id to the service intent gives each instance its own remote adapter
        // intent.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        rView.setRemoteAdapter(R.id.list, intent);


        // The views are pushed first and the list is marked stale afterwards, so the new adapter
        // reloads its favourites.
        manager.updateAppWidget(widgetID, rView);
        manager.notifyAppWidgetViewDataChanged(widgetID, R.id.list);
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Broadcasts back to this provider class with the refresh action; nothing is filled in
        // later, so it can be immutable.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, manager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Reuses the refresh path so that placing the first widget fetches times straight away.
        Intent intent = new Intent();
        intent.setAction(WIDGET_REFRESH_BUTTON);
        onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the refresh action gets extra handling here; every other action is handled by
        // super.onReceive alone.
        switch (intent.getAction()) {
            case WIDGET_REFRESH_BUTTON: {
                TimesRequest req = new TimesRequest(context) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        ComponentName thisAppWidget = new ComponentName(context.getPackageName(),
                                WidgetTimesV14Provider.class.getName());
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                        onUpdate(context, appWidgetManager, appWidgetIds);
                    }
                };
                req.execute();
                break;
            }
        }
    }
}
