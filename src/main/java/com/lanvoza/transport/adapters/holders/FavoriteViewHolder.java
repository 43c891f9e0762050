/*
 * Renders a saved Favorite whose target is resolved through favorite.getObject. A checkpoint or a
 * route shows its own title and subtitle with a vector icon. A route-checkpoint pair shows the
 * route title, then the checkpoint title and subtitle, and swaps in a separate icon layout. The
 * class also implements ItemTouchHelperViewHolder: onItemSelected tints the row and onItemClear
 * removes the tint. The tint color comes from the Context stored by setFavorite, so before any
 * bind it falls back to gray.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.graphics.Color;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.ui.ItemTouchHelperViewHolder;

public class FavoriteViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    private TextView title;
    private TextView subtitle;
    private ImageView icon;
    private RelativeLayout routeCheckpointIcon;
    private Context context;

    public FavoriteViewHolder(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.title);
        this.subtitle = itemView.findViewById(R.id.subtitle);
        this.icon = itemView.findViewById(R.id.icon);
        this.routeCheckpointIcon = itemView.findViewById(R.id.route_checkpoint_icon);
    }

    public void setFavorite(Favorite favorite, final Context context) {
        this.context = context;
        Object object = favorite.getObject(context);
        if(object instanceof Checkpoint) {
            Checkpoint checkpoint = (Checkpoint) object;
            this.title.setText(checkpoint.getTitle());
            this.subtitle.setText(checkpoint.getSubtitle());

            this.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.bus_station, null));
            this.icon.setVisibility(View.VISIBLE);
            // The pair layout is hidden here because this holder may have shown a route-checkpoint
            // pair on an earlier bind.
            this.routeCheckpointIcon.setVisibility(View.GONE);
        }
        // если избранное - маршрут
        // показываем его название и описание
        else if (object instanceof Route) {
            Route route = (Route) object;
            this.title.setText(route.getTitle());
            this.subtitle.setText(route.getSubtitle());

            this.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.bus, null));
            this.icon.setVisibility(View.VISIBLE);
            this.routeCheckpointIcon.setVisibility(View.GONE);
        }
        // если избранное - пара маршрут-остановка
        // показываем отдельное изображение и выводим маршрут и остановку
        else if(object instanceof SimpleRouteCheckpoint) {
            SimpleRouteCheckpoint routeCheckpoint = (SimpleRouteCheckpoint) object;
            // получаем маршрут
            Route route = routeCheckpoint.getRoute(context);
            // If the route cannot be resolved, the title is cleared instead of keeping a recycled
            // row's text.
            // выводим его название
            this.title.setText(route != null ? route.getTitle() : "");
            // получаем остановку
            Checkpoint checkpoint = routeCheckpoint.getCheckpoint(context);
            // Example: title "Central" with subtitle "North side" gives "Central - North side". A
            // null subtitle gives just "Central", and a missing checkpoint leaves the empty
            // string.
            String sub = "";
            if (checkpoint != null) {
                // выводим её название
                sub = checkpoint.getTitle();
                // если у остановки есть описание
                if (checkpoint.getSubtitle() != null) {
                    // выводим его тоже
                    sub += " - " + checkpoint.getSubtitle();
                }
            }
            this.subtitle.setText(sub);

            // The pair uses route_checkpoint_icon instead of the single icon, the reverse of the
            // other two branches.
            this.icon.setVisibility(View.GONE);
            this.routeCheckpointIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected() {
        if (context != null) {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.toast_back));
        } else {
            itemView.setBackgroundColor(Color.GRAY);
        }
    }

    @Override
    public void onItemClear() {
        // Color 0 is fully transparent, which removes the tint set by onItemSelected.
        itemView.setBackgroundColor(0);
    }
}
