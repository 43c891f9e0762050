package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvoza.transport.R;

/**
 * Holder for a plain row with a title, a subtitle and an icon. The divider and the container are
 * found only in layouts that have them (item_legend) and are null otherwise.
 */
public class SimpleViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView subtitle;
    private ImageView image;
    private View divider;
    private ViewGroup container;

    public SimpleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
        image = itemView.findViewById(R.id.icon);
        // Null unless the layout has a divider and a container; callers check before use.
        divider = itemView.findViewById(R.id.divider);
        container = itemView.findViewById(R.id.container);
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public ImageView getImage() {
        return image;
    }

    public View getDivider() {
        return divider;
    }

    public ViewGroup getContainer() {
        return container;
    }
}
