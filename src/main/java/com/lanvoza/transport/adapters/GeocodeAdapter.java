/*
 * Shows a list of Geocode results in the simple item layout, each with a title, a subtitle and an
 * icon picked from the item's runtime type. setList swaps in the whole list and refreshes every
 * row at once.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.SimpleViewHolder;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.GeocodeObject;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.models.SearchHistoryEntry;
import com.lanvoza.transport.models.interfaces.Geocode;

import java.util.ArrayList;
import java.util.List;

public class GeocodeAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

    private List<Geocode> list = new ArrayList<>();
    private final Context context;

    public GeocodeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the given list reference as is, not a copy. notifyDataSetChanged then rebinds all
     * rows rather than animating individual changes.
     */
    public void setList(List<Geocode> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        Geocode geocode = list.get(position);

        holder.getTitle().setText(geocode.getTitle());
        holder.getSubtitle().setText(geocode.getSubtitle());

        // The types are tested in this order and the first match sets the icon. Each bind builds a
        // fresh vector drawable from the app resources.
        Resources resources = context.getResources();

        if (geocode instanceof Route)
            holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.bus, null));
        else if (geocode instanceof Checkpoint)
            holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.bus_station, null));
        else if (geocode instanceof SearchHistoryEntry)
            holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.history, null));
        else if (geocode instanceof GeocodeObject)
            holder.getImage().setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.marker, null));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, gives null instead of throwing.
     */
    public Geocode getItem(int position) {
        return position >= 0 ? list.get(position) : null;
    }
}
