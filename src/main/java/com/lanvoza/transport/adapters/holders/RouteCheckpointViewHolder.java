/*
 * Shows a checkpoint on a route with a primary or secondary background, plus a popup menu. The
 * menu can toggle the route-checkpoint pair in favorites or open its schedule. The holder keeps
 * the bound RouteCheckpoint and the constructor's Context in fields and is itself the menu's click
 * listener, so menu actions act on the most recently bound item. The menu is built anew on each
 * tap, so the favorite entry's label reflects the saved state at that moment.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;

public class RouteCheckpointViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener {

    private TextView title;
    private TextView subtitle;
    private ImageButton menu;
    private View primary;

    private RouteCheckpoint routeCheckpoint;
    private Context context;

    public RouteCheckpointViewHolder(View itemView, Context context) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        // This is set once when the holder is created, and binds never change it, so every row
        // keeps titles_color.
        title.setTextColor(ContextCompat.getColor(context, R.color.titles_color));

        subtitle = itemView.findViewById(R.id.subtitle);
        menu = itemView.findViewById(R.id.menu);

        primary = itemView.findViewById(R.id.primary);

        this.context = context;
    }

    public void setRouteCheckpoint(final RouteCheckpoint routeCheckpoint) {
        this.routeCheckpoint = routeCheckpoint;
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                PopupMenu menu = new PopupMenu(RouteCheckpointViewHolder.this.context, RouteCheckpointViewHolder.this.menu);
                menu.inflate(R.menu.route_checkpoint_item_menu);
                MenuItem favorite = menu.getMenu().findItem(R.id.action_favorite);
                favorite.setOnMenuItemClickListener(RouteCheckpointViewHolder.this);
                // A non-null result from Favorite.get means the pair is already saved, so the
                // entry offers removal; otherwise it offers adding.
                if (Favorite.get(routeCheckpoint.getSimpleRouteCheckpoint(RouteCheckpointViewHolder.this.context), RouteCheckpointViewHolder.this.context) != null) {
                    favorite.setTitle(R.string.delete_favorite);
                } else {
                    favorite.setTitle(R.string.add_favorite);
                }

                // обработка нажатий на пункт меню "посмотреть расписание"
                MenuItem schedule = menu.getMenu().findItem(R.id.action_schedule);
                schedule.setOnMenuItemClickListener(RouteCheckpointViewHolder.this);
                // скрываем данный пункт для ТО без расписания
                schedule.setVisible(routeCheckpoint.hasTimes(RouteCheckpointViewHolder.this.context));
                menu.show();
            }
        });

        primary.setVisibility(View.VISIBLE);

        if (routeCheckpoint.primary) {
            primary.setBackgroundResource(R.drawable.background_primary_config);
        } else {
            primary.setBackgroundResource(R.drawable.background_secondary_config);
        }

        // getCheckpoint is called twice and must not return null, or the bind throws.
        title.setText(routeCheckpoint.getCheckpoint(context).getTitle());
        subtitle.setText(routeCheckpoint.getCheckpoint(context).getSubtitle());
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // true marks the favorite action as handled. The schedule case breaks out and returns
        // false after its navigation has already run.
        switch (menuItem.getItemId()) {
            case R.id.action_favorite:
                Favorite favorite = Favorite.get(routeCheckpoint.getSimpleRouteCheckpoint(context), context);

                // The toggle is decided again here from the stored favorites, not from the menu
                // title, so a change made since the menu opened is respected.
                if (favorite != null) {
                    favorite.delete(context);
                    CustomToast toast = new CustomToast("Пара маршрут-остановка удалена из избранного", context);
                    toast.show();
                } else {
                    SimpleRouteCheckpoint simpleRouteCheckpoint = routeCheckpoint.getSimpleRouteCheckpoint(context);
                    if (simpleRouteCheckpoint == null) {
                        simpleRouteCheckpoint = routeCheckpoint.getSimpleRouteCheckpoint(context);
                    }

                    // Saving a Favorite that wraps the pair makes the next menu show the delete
                    // label.
                    Favorite fav = new Favorite(simpleRouteCheckpoint, context);
                    fav.save(context);

                    CustomToast toast = new CustomToast("Пара маршрут-остановка добавлена в избранное", context);
                    toast.show();
                }
                return true;
            case R.id.action_schedule:
                SimpleRouteCheckpoint simpleRouteCheckpoint = routeCheckpoint.getSimpleRouteCheckpoint(context);
                simpleRouteCheckpoint.segueToSchedule(context);
                break;
        }
        return false;
    }
}
