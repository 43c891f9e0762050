/*
 * Finds the name, description and interval views once and fills them from one TrafficLightShutdown
 * on each bind.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.TrafficLightShutdown;

/**
 * Holder for one traffic light shutdown: name, description and time interval.
 */
public class TrafficlightShutdownHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView description;
    private TextView interval;

    public TrafficlightShutdownHolder(View itemView) {
        super(itemView);
        // The name, description and interval go into the views with ids title, subtitle and time,
        // so the row layout must provide all three ids.
        name = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.subtitle);
        interval = itemView.findViewById(R.id.time);
    }

    public void setShutdown(TrafficLightShutdown shutdown) {
        name.setText(shutdown.name);
        description.setText(shutdown.description);
        interval.setText(shutdown.getInterval());
    }
}
