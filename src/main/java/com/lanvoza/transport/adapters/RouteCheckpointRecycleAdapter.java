/*
 * Lists route checkpoints, simple route checkpoints, schedule times, prediction times and empty
 * placeholders in one RecyclerView. getItemViewType picks a ViewType code from the item's class,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder casts the item according to
 * the holder's class. Accessibility text is first taken from any Accessible item. For both
 * checkpoint kinds it is then replaced by the description of the object that getRoute or
 * getCheckpoint returns.
 */
package com.lanvoza.transport.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.EmptyObjectViewHolder;
import com.lanvoza.transport.adapters.holders.PredictionTimeViewHolder;
import com.lanvoza.transport.adapters.holders.RouteCheckpointViewHolder;
import com.lanvoza.transport.adapters.holders.ScheduleTimeViewHolder;
import com.lanvoza.transport.adapters.holders.SimpleRouteCheckpointViewHolder;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.RouteCheckpoint;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.SimpleRouteCheckpoint;
import com.lanvoza.transport.models.meta.EmptyObject;

public class RouteCheckpointRecycleAdapter extends AbstractObjectAdapter {

    public RouteCheckpointRecycleAdapter(Activity context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Generic spoken description; the two checkpoint branches below overwrite it.
        if (getList().get(position) instanceof Accessible) {
            holder.itemView.setContentDescription(((Accessible) getList().get(position)).contentDescription(getContext()));
        }

        if (holder instanceof SimpleRouteCheckpointViewHolder) {
            ((SimpleRouteCheckpointViewHolder) holder).setSimpleRouteCheckpoint((SimpleRouteCheckpoint) getList().get(position));
            // Describes the row by the route that getRoute returns, replacing any description set
            // above.
            holder.itemView.setContentDescription(((SimpleRouteCheckpoint) getList().get(position)).getRoute(getContext()).contentDescription(getContext()));
        } else if (holder instanceof ScheduleTimeViewHolder) {
            ((ScheduleTimeViewHolder) holder).setTime((ScheduleTime) getList().get(position));
        } else if (holder instanceof PredictionTimeViewHolder) {
            ((PredictionTimeViewHolder) holder).setPredictionTime((PredictionTime) getList().get(position));
        } else if (holder instanceof EmptyObjectViewHolder) {
            ((EmptyObjectViewHolder) holder).setEmptyObject((EmptyObject) getList().get(position));
        } else if (holder instanceof RouteCheckpointViewHolder) {
            ((RouteCheckpointViewHolder) holder).setRouteCheckpoint((RouteCheckpoint) getList().get(position));
            // Describes the row by the checkpoint that getCheckpoint returns, replacing any
            // description set above.
            holder.itemView.setContentDescription(((RouteCheckpoint) getList().get(position)).getCheckpoint(getContext()).contentDescription(getContext()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for UNDEFINED and for any code not handled below, and is returned that way.
        RecyclerView.ViewHolder holder = null;
        // view type codes are the ones returned by getItemViewType
        switch (viewType) {
            case ViewType.ROUTE_CHECKPOINT:
                View routeCheckpoint = LayoutInflater.from(getContext()).inflate(R.layout.item_route_checkpoint, parent, false);
                holder = new RouteCheckpointViewHolder(routeCheckpoint, getContext());
                break;
            // Uses the same layout as ROUTE_CHECKPOINT but a different holder.
            case ViewType.SIMPLE_ROUTE_CHECKPOINT:
                View simpleRouteCheckpoint = LayoutInflater.from(getContext()).inflate(R.layout.item_route_checkpoint, parent, false);
                holder = new SimpleRouteCheckpointViewHolder(simpleRouteCheckpoint, getContext());
                break;
            case ViewType.EMPTY:
                View empty = LayoutInflater.from(getContext()).inflate(R.layout.item_empty, parent, false);
                holder = new EmptyObjectViewHolder(empty);
                break;
            case ViewType.PREDICTION:
                View predictionTime = LayoutInflater.from(getContext()).inflate(R.layout.item_prediction_time, parent, false);
                holder = new PredictionTimeViewHolder(predictionTime);
                break;
            case ViewType.SCHEDULE:
                View time = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_time, parent, false);
                holder = new ScheduleTimeViewHolder(time);
                break;
        }
        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        Object obj = getList().get(position);
        // Null items and classes not tested below keep UNDEFINED.
        int code = ViewType.UNDEFINED;
        if (obj != null) {
            // Tests run in order and the first match wins; SimpleRouteCheckpoint is tested before
            // RouteCheckpoint, so an object that is both gets the simple holder.
            if (obj instanceof SimpleRouteCheckpoint)
                code = ViewType.SIMPLE_ROUTE_CHECKPOINT;
            else if (obj instanceof PredictionTime)
                code = ViewType.PREDICTION;
            else if (obj instanceof ScheduleTime)
                code = ViewType.SCHEDULE;
            else if (obj instanceof EmptyObject)
                code = ViewType.EMPTY;
            else if (obj instanceof RouteCheckpoint)
                code = ViewType.ROUTE_CHECKPOINT;
        }
        return code;
    }

}
