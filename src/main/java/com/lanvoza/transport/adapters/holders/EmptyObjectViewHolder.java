package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.meta.EmptyObject;

/**
 * ViewHolder {@link EmptyObject}ов на экране
 */
public class EmptyObjectViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private Button button;

    public EmptyObjectViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        button = itemView.findViewById(R.id.button);
    }

    /**
     * The button shows only when both the title and the listener are set. Otherwise it is hidden.
     */
    public void setEmptyObject(EmptyObject emptyObject) {
        title.setText(emptyObject.getTitle());

        if(emptyObject.getButtonTitle() != null && emptyObject.getListener() != null) {
            button.setText(emptyObject.getButtonTitle());
            button.setOnClickListener(emptyObject.getListener());
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
