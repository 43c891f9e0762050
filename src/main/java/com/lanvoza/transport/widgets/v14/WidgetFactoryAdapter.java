/*
 * Supplies the rows of the favourites list widget, one per favourite loaded from
 * TransportDBHelper. When it is constructed and each time the host calls onDataSetChanged, it
 * reloads the list. getViewAt then resolves each favourite to a route-at-checkpoint, checkpoint or
 * route object and fills a widget_item row to match. Each row gets a fill-in intent carrying the
 * route and/or checkpoint ids. The host merges these extras into the template pending intent that
 * WidgetTimesV14Provider sets on the list, so tapping a row opens the matching screen.
 */
package com.lanvoza.transport.widgets.v14;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.util.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class WidgetFactoryAdapter implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced on every reload, and may be whatever getFavorites returns, including null, which
     * getCount reports as zero rows.
     */
    private List<Favorite> data = new ArrayList<>();

    private Context context;

    WidgetFactoryAdapter(Context context, Intent intent) {
        this.context = context;
        TransportDBHelper helper = TransportDBHelper.getInstance(context);
        data = helper.getFavorites();
    }

    @Override
    public int getCount() {
        if (data != null) {

            return (data.size());
        }
        return 0;

    }

    @Override
    public RemoteViews getViewAt(int i) {
        // Positions come from getCount, so i is within data as it was after the last reload.
        Favorite favorite = data.get(i);
        // The object's runtime type chooses which of the three layouts below is applied; any other
        // type produces no row.
        Object obj = favorite.getObject(context);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);


        if (obj instanceof Accessible) {
            row.setContentDescription(R.id.row, ((Accessible) obj).contentDescription(context));
        }
        // The subtitle is shown first for every kind of row, because an earlier row might have
        // been set up differently.
        row.setViewVisibility(R.id.subtitle, View.VISIBLE);

        // Route-at-checkpoint rows are the only ones that show times: both route and checkpoint
        // ids, a live prediction, the next scheduled time and the route/station icons, with the
        // single icon hidden.
        if (obj instanceof SimpleRouteCheckpoint) {
            final SimpleRouteCheckpoint simpleRouteCheckpoint = (SimpleRouteCheckpoint) obj;

            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("route", favorite.getRouteID());
            fillInIntent.putExtra("checkpoint", favorite.getCheckpointID());
            row.setOnClickFillInIntent(R.id.row, fillInIntent);
            Route route = simpleRouteCheckpoint.getRoute(context);

            row.setTextViewText(R.id.title, route.getTitle());

            favorite.getPredictions(context);

            row.setViewVisibility(R.id.icon, View.GONE);

            setPrediction(row,simpleRouteCheckpoint.getPredictions(context,1));
            // Requests one schedule entry starting from the current time, formatted "HH:mm".
            setSchedule(row,simpleRouteCheckpoint.getSchedules(1,DateTime.now().toString("HH:mm"),context));

            row.setViewVisibility(R.id.times_container,View.VISIBLE);

            setImage(row,R.id.icon_bus,R.drawable.bus);
            setImage(row,R.id.icon_station,R.drawable.bus_station);
            setImage(row,R.id.divider,R.drawable.line_divider);

            row.setViewVisibility(R.id.route_checkpoint_icon, View.VISIBLE);

            final Checkpoint checkpoint = simpleRouteCheckpoint.getCheckpoint(context);

            String subtitle = checkpoint.getTitle();
            // A checkpoint with subtitle "North" and title "Square" becomes "Square - North";
            // without a subtitle only the title is shown.
            if (checkpoint.getSubtitle() != null) {
                subtitle += " - " + checkpoint.getSubtitle();
            }
            row.setTextViewText(R.id.subtitle, subtitle);
        } else if (obj instanceof Checkpoint) {
            final Checkpoint checkpoint = (Checkpoint) obj;

                    setImage(row,R.id.icon,R.drawable.bus_station);

                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("checkpoint", checkpoint.getID());
                    row.setOnClickFillInIntent(R.id.row, fillInIntent);

                    row.setTextViewText(R.id.title, checkpoint.getTitle());
                    row.setTextViewText(R.id.subtitle, checkpoint.getSubtitle());

                    // Checkpoint and route rows hide the times block and the route/checkpoint icon
                    // and show a single icon instead, so a recycled row never keeps times from a
                    // different favourite.
                    row.setViewVisibility(R.id.times_container, View.GONE);
                    row.setViewVisibility(R.id.icon,View.VISIBLE);
                    row.setViewVisibility(R.id.route_checkpoint_icon, View.GONE);
        } else if (obj instanceof Route) {
            final Route route = (Route) obj;

                    setImage(row,R.id.icon,R.drawable.bus);

                    row.setTextViewText(R.id.title, route.getTitle());
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("route", route.getID());
                    row.setOnClickFillInIntent(R.id.row, fillInIntent);

                    row.setTextViewText(R.id.subtitle, route.getSubtitle());

                    row.setViewVisibility(R.id.times_container, View.GONE);
                    row.setViewVisibility(R.id.icon,View.VISIBLE);
                    row.setViewVisibility(R.id.route_checkpoint_icon, View.GONE);
        } else {
            return null;
        }

        return row;
    }

    private void setSchedule(RemoteViews row,List<ScheduleTime> times) {
        // Only the first entry is shown; with a null or empty list the schedule text is left
        // untouched.
        if ((times != null) &&
                times.size() > 0) {
            row.setTextViewText(R.id.schedule,times.get(0).getTime());
        }
    }

    /**
     * Only the earliest prediction is shown. Its precision decides the colour of both the time and
     * the distance, and with no prediction the distance is hidden.
     */
    private void setPrediction(RemoteViews row, List<PredictionTime> times) {
        if ((times != null) &&
                times.size() > 0) {
            PredictionTime time = times.get(0);

            if (time.isPrecise()) {
                row.setTextColor(R.id.prediction, AppConstants.TGT_ACCENT);
                row.setTextColor(R.id.distance, AppConstants.TGT_ACCENT);
            } else {
                row.setTextColor(R.id.prediction, AppConstants.NOT_PRECISE_PREDICTION);
                row.setTextColor(R.id.distance, AppConstants.NOT_PRECISE_PREDICTION);
            }

            row.setTextViewText(R.id.prediction,time.getTime());
            Double distance = time.getDistance();
            // A distance of exactly 0 hides the label with INVISIBLE rather than GONE, so it still
            // takes up its space in the layout.
            if (distance != 0) {
                row.setTextViewText(R.id.distance, CommonFunctions.getDistanceString(distance));
                row.setViewVisibility(R.id.distance,View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.distance,View.INVISIBLE);
            }
        } else {
            row.setViewVisibility(R.id.distance,View.INVISIBLE);
        }
    }

    /**
     * API 21+ can load the drawable resource directly. Older versions draw it into a bitmap at the
     * drawable's intrinsic size, setting the bounds to the whole canvas so the full image is
     * drawn.
     */
    private void setImage(RemoteViews row, int resID, int drawable) {
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.LOLLIPOP) {
            row.setImageViewResource(resID,drawable);
        } else {
            // Vector drawables are rasterized for older platforms
            Drawable icon = AppCompatDrawableManager.get().getDrawable(context,drawable);
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            row.setImageViewBitmap(resID,bitmap);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row is inflated from widget_item, so a single view type is enough.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are list positions, and those shift when favourites are added or removed, so they
        // are reported as unstable.
        return false;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        TransportDBHelper helper = TransportDBHelper.getInstance(context);
        data = helper.getFavorites();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
