/*
 * Binds each PathPartInterface of the given list to a row inflated from item_path_part and passes
 * the activity on to the holder's setPathPart. The list is stored as given, not copied.
 */
package com.lanvoza.transport.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.PathPartViewHolder;
import com.lanvoza.transport.models.routeFinder.PathPartInterface;

import java.util.List;

/**
 * Lists the parts of one found path: end points, bus and walking legs and transfers.
 */
public class PathPartAdapter extends RecyclerView.Adapter<PathPartViewHolder> {

    private List<PathPartInterface> parts;
    private Activity activity;

    public PathPartAdapter(List<PathPartInterface> parts, Activity activity) {
        this.parts = parts;
        this.activity = activity;
    }

    @Override
    public PathPartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView adds the row itself, while parent still
        // supplies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path_part, parent, false);
        return new PathPartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PathPartViewHolder holder, int position) {
        holder.setPathPart(parts.get(position), activity);
    }

    @Override
    public int getItemCount() {
        return parts.size();
    }

    public PathPartInterface getItem(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, gives null; a position at or past
        // the list size still throws from List.get.
        return position >= 0 ? parts.get(position) : null;
    }
}
