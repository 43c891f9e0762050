/*
 * Holds one line of the time info list and shows each string with a bullet and a space in front,
 * so "x" becomes "• x".
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;

public class TimeInfoHolder extends RecyclerView.ViewHolder {

    private TextView info;

    public TimeInfoHolder(View itemView) {
        super(itemView);
        this.info = itemView.findViewById(R.id.info);
    }

    public void setInfo(String info) {
        this.info.setText("\u2022 " + info);
    }
}
