/*
 * Shows one route–stop pair as a list row with the route's title and subtitle, and a popup menu to
 * toggle it as a favourite or open its schedule. The constructor sets the colours once.
 * setSimpleRouteCheckpoint stores the pair and wires the menu button, and the holder itself
 * handles menu clicks in onMenuItemClick, which reads the stored pair. Favourite state is looked
 * up each time the menu opens, so the item title matches what is stored at that moment.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;

public class SimpleRouteCheckpointViewHolder extends RecyclerView.ViewHolder
        implements MenuItem.OnMenuItemClickListener {

    /**
     * Kept from the constructor for the popup menu, the favourite lookups and the route title and
     * subtitle.
     */
    private Context context;
    private SimpleRouteCheckpoint simpleRouteCheckpoint;

    private View primary;
    private ImageButton menu;
    private TextView title;
    private TextView subtitle;

    public SimpleRouteCheckpointViewHolder(final View itemView, Context context) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        title.setTextColor(ContextCompat.getColor(context, R.color.titles_color));
        subtitle = itemView.findViewById(R.id.subtitle);
        subtitle.setTextColor(ContextCompat.getColor(context, R.color.text_color_additional));
        itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_gray_bg));
        this.menu = itemView.findViewById(R.id.menu);
        primary = itemView.findViewById(R.id.primary);
        this.context = context;
    }

    public void setSimpleRouteCheckpoint(final SimpleRouteCheckpoint simpleRouteCheckpoint) {
        this.simpleRouteCheckpoint = simpleRouteCheckpoint;

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local PopupMenu hides the field of the same name, so the anchor button is
                // reached through the outer instance.
                PopupMenu menu = new PopupMenu(context, SimpleRouteCheckpointViewHolder.this.menu);
                menu.inflate(R.menu.route_checkpoint_item_menu);
                MenuItem item = menu.getMenu().findItem(R.id.action_favorite);
                item.setOnMenuItemClickListener(SimpleRouteCheckpointViewHolder.this);
                if (Favorite.get(simpleRouteCheckpoint, context) != null) {
                    item.setTitle(R.string.delete_favorite);
                } else {
                    item.setTitle(R.string.add_favorite);
                }
                // The schedule entry is hidden when the pair has no times, so this menu only
                // offers action_schedule for a pair that has times.
                menu.getMenu().findItem(R.id.action_schedule).setOnMenuItemClickListener(SimpleRouteCheckpointViewHolder.this)
                        .setVisible(simpleRouteCheckpoint.hasTimes(context));
                menu.show();
            }
        });
        primary.setVisibility(View.GONE);

        title.setText(simpleRouteCheckpoint.getRoute(context).getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        title.setIncludeFontPadding(false);
        title.setPadding(4, 4, 4, 4);

        subtitle.setText(simpleRouteCheckpoint.getRoute(context).getSubtitle());
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true only for the favourite action; the schedule action runs segueToSchedule,
        // falls out of the switch and returns false.
        switch (menuItem.getItemId()) {
            case R.id.action_favorite:
                Favorite fav = Favorite.get(simpleRouteCheckpoint, context);
                // An existing favourite is deleted and a missing one is saved, so each click
                // toggles the stored state and shows a matching toast.
                if (fav != null) {
                    fav.delete(context);
                    new CustomToast("Пара маршрут-остановка удалена из избранного", context)
                            .show();
                } else {
                    new Favorite(simpleRouteCheckpoint, context).save(context);
                    new CustomToast("Пара маршрут-остановка добавлена в избранное", context)
                            .show();
                }
                // After either change, lastUpdateTime in the appData preferences is set to 0;
                // apply writes it asynchronously.
                SharedPreferences stamp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = stamp.edit();
                editor.putLong("lastUpdateTime", 0);
                editor.apply();
                return true;
            case R.id.action_schedule:
                simpleRouteCheckpoint.segueToSchedule(context);
        }
        return false;
    }
}
