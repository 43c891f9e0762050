/*
 * Looks up the title and subtitle views of a row once, when the holder is made, and hands them out
 * through getters, so adapters fill them without repeated findViewById calls.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;

/**
 * Holder for a compact two-line row.
 */
public class MiniViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView subtitle;

    public MiniViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }
}
