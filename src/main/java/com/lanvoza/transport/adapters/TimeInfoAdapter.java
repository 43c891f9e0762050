/*
 * Shows a list of strings, one per row, in the time info layout.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.TimeInfoHolder;

import java.util.List;

public class TimeInfoAdapter extends RecyclerView.Adapter<TimeInfoHolder> {

    private List<String> list;
    private Context context;

    public TimeInfoAdapter(Context context, List<String> info) {
        // Keeps a reference to the caller's list rather than a copy, so the row count follows that
        // list's current size.
        list = info;
        this.context = context;
    }

    @Override
    public TimeInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View ti = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_info, parent, false);
        return new TimeInfoHolder(ti);
    }

    @Override
    public void onBindViewHolder(TimeInfoHolder holder, int position) {
        holder.setInfo(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
