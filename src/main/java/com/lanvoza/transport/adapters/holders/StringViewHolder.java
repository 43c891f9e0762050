/*
 * Keeps the row's title view, found once in the constructor, and sets its text through setText on
 * each bind.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;

/**
 * Holder for a small row of plain text.
 */
public class StringViewHolder extends RecyclerView.ViewHolder {

    private TextView title;

    public StringViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
    }

    public void setText(String text) {
        title.setText(text);
    }
}
