/*
 * Feeds a RecyclerView from a list of TransportBase items. Each row is inflated from item_mini
 * into a MiniViewHolder and filled with the item's title, its subtitle and a content description
 * built with the constructor's Context. The list starts empty, so getItemCount is zero until
 * setList replaces it, and setList then redraws every row at once.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.MiniViewHolder;
import com.lanvoza.transport.models.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class TransportAdapter extends RecyclerView.Adapter<MiniViewHolder> {
    private Context context;
    private List<TransportBase> list = new ArrayList<>();

    public TransportAdapter(Context context) {
        this.context = context;
    }

    public List<TransportBase> getList() {
        return list;
    }

    @Override
    public MiniViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mini, parent, false);
        return new MiniViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MiniViewHolder holder, int position) {
        TransportBase item = getList().get(position);
        holder.getTitle().setText(item.getTitle());
        holder.getSubtitle().setText(item.getSubtitle());
        // Assign content description for item
        holder.itemView.setContentDescription(item.contentDescription(this.context));
    }

    @Override
    public int getItemCount() {
        return getList().size();
    }

    public void setList(List<TransportBase> list) {
        // The caller's list is stored as is and getList returns that same object, so later changes
        // to it appear only after another notify call.
        this.list = list;
        notifyDataSetChanged();
    }
}
