/*
 * Shows one predicted time and colors it by precision: precise predictions use TGT_ACCENT from
 * AppConstants, and others use NOT_PRECISE_PREDICTION. Both branches set a color, so a reused row
 * never keeps the previous prediction's color.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.models.PredictionTime;

public class PredictionTimeViewHolder extends RecyclerView.ViewHolder {
    private TextView time;
    public PredictionTimeViewHolder(View itemView) {
        super(itemView);
        time = itemView.findViewById(R.id.time);
    }

    public void setPredictionTime(PredictionTime prediction) {
        time.setText(prediction.getTime());
        if(prediction.isPrecise()) {
            time.setTextColor(AppConstants.TGT_ACCENT);
        } else {
            time.setTextColor(AppConstants.NOT_PRECISE_PREDICTION);
        }
    }
}
