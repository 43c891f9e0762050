/*
 * Fills a path-finder prediction row with the vehicle number, the time and the route title, and
 * colors the time by whether the prediction is precise. The vehicle and route lookups both take
 * the Context.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.R;
import com.lanvoza.transport.models.PredictionTime;

public class PredictionViewHolderPathFinder extends RecyclerView.ViewHolder {
    private TextView car;
    private TextView time;
    private TextView route;

    public PredictionViewHolderPathFinder(View itemView) {
        super(itemView);
        car = itemView.findViewById(R.id.car);
        time = itemView.findViewById(R.id.time);
        route = itemView.findViewById(R.id.route);
    }

    public void setPrediction(PredictionTime prediction, Context context) {
        // When the car lookup returns null, the label shows a fixed placeholder text instead of a
        // number.
        if (prediction.getCar(context) != null) {
            car.setText(prediction.getCar(context).getNumber());
        } else {
            car.setText("Н/Д");
        }

        time.setText(prediction.getTime());
        // getRoute must not return null here, because unlike the car it has no fallback.
        route.setText(prediction.getRoute(context).getTitle());

        if(prediction.isPrecise()) {
            time.setTextColor(AppConstants.TGT_ACCENT);
        } else {
            time.setTextColor(AppConstants.NOT_PRECISE_PREDICTION);
        }
    }
}
