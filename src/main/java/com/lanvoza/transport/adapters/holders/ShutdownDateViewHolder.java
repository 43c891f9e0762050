package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.meta.ShutdownDate;

/**
 * Heading row with the day of the traffic light shutdowns listed below it.
 */
public class ShutdownDateViewHolder extends RecyclerView.ViewHolder {

    private TextView date;

    public ShutdownDateViewHolder(View itemView) {
        super(itemView);
        // Looked up once per holder instead of on every bind.
        date = itemView.findViewById(R.id.date);
    }

    public void setDate(ShutdownDate shutdownDate) {
        // The text is shown as given, with no formatting.
        date.setText(shutdownDate.getDate());
    }
}
