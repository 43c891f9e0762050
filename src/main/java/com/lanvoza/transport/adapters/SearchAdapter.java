/*
 * Shows search results in one row layout, filling the title, subtitle, icon and accessibility text
 * from each item.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.SimpleViewHolder;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.interfaces.Searchable;

public class SearchAdapter extends AbstractObjectAdapter {


    public SearchAdapter(Context context) {
        super(context);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so viewType is ignored.
        View search = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new SimpleViewHolder(search);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder basicHolder, int position) {
        Object obj = getList().get(position);
        if (obj != null) {
            // Rows whose item is null or not Searchable get none of the binding below.
            if (basicHolder instanceof SimpleViewHolder && obj instanceof Searchable) {
                SimpleViewHolder holder = (SimpleViewHolder) basicHolder;
                TextView title = holder.getTitle();
                title.setText(((Searchable) obj).getTitle());
                holder.getSubtitle().setText(((Searchable) obj).getSubtitle());
                Resources resources = getContext().getResources();
                // The icon depends on the concrete class, Route, Checkpoint or SearchHistoryEntry;
                // no icon is set here for other Searchable items.
                if (obj instanceof Route)
                    holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.bus, null));
                else if (obj instanceof Checkpoint)
                    holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.bus_station, null));
                else if (obj instanceof SearchHistoryEntry)
                    holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.history, null));

                if (obj instanceof Accessible)
                    holder.itemView.setContentDescription(((Accessible) obj).contentDescription(getContext()));

            }
        }
    }
}
