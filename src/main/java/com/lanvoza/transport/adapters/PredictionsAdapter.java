/*
 * Shows a list of PredictionTime objects, each in the same path-finder row layout.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.PredictionViewHolderPathFinder;
import com.lanvoza.transport.models.PredictionTime;

import java.util.List;

public class PredictionsAdapter extends AbstractObjectAdapter {

    public PredictionsAdapter(Context context) {
        super(context);
    }

    @Override
    public void setList(List predicitons) {
        // Only forwards to the base class; every element must be a PredictionTime, since binding
        // casts to it.
        super.setList(predicitons);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type only, so viewType is ignored and every row gets a
        // PredictionViewHolderPathFinder.
        View predictionPathFinder = LayoutInflater.from(getContext()).inflate(R.layout.item_prediction_path_finder, parent, false);
        return new PredictionViewHolderPathFinder(predictionPathFinder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PredictionViewHolderPathFinder)
            ((PredictionViewHolderPathFinder) holder).setPrediction((PredictionTime) getList().get(position), getContext());
    }

}
