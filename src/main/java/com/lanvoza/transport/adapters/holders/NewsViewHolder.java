/*
 * Keeps the three text views of a news row, found once in the constructor, and fills them from a
 * NewsEntry through setNewsEntry on each bind.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.NewsEntry;

import org.joda.time.format.DateTimeFormatter;

/**
 * Holder for a news entry: title, excerpt and date.
 */
public class NewsViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView excerpt;
    private TextView date;

    public NewsViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        excerpt = itemView.findViewById(R.id.excerpt);
        date = itemView.findViewById(R.id.date);
    }

    /**
     * The caller supplies the formatter, so one formatter can serve every row; the entry's date is
     * rendered with it.
     */
    public void setNewsEntry(NewsEntry entry, DateTimeFormatter formatter) {
        title.setText(entry.getTitle());
        excerpt.setText(entry.getExcerpt());
        date.setText(entry.getDate().toString(formatter));
    }
}
