/*
 * Shows schedule times grouped under hour headings in one RecyclerView. setList turns the times
 * into a flat list in which each hour, stored as a String, is followed by that hour's ScheduleTime
 * objects. getItemViewType tells the two kinds apart by whether the element is a String, and
 * binding casts each element accordingly.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.holders.ScheduleHourHolder;
import com.lanvoza.transport.adapters.holders.ScheduleTimeViewHolder;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.models.ScheduleTime;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScheduleTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A mixed list of hour Strings and ScheduleTime objects, replaced as a whole by setList.
     */
    private List<Object> list;
    private Context context;

    public ScheduleTimeAdapter(Context context) {
        list = new ArrayList<>();
        this.context = context;
    }

    /**
     * View type codes private to this adapter, told apart only inside this class.
     */
    private static final int SCHEDULE_TIME = 19;
    private static final int HOUR = 20;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case HOUR: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour, parent, false);
                viewHolder = new ScheduleHourHolder(view);
                break;
            }
            case SCHEDULE_TIME: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_time, parent, false);
                viewHolder = new ScheduleTimeViewHolder(view);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScheduleTimeViewHolder) {
            ((ScheduleTimeViewHolder) holder).setTime((ScheduleTime) list.get(position));
        } else if (holder instanceof ScheduleHourHolder)
            ((ScheduleHourHolder) holder).setHour((String) list.get(position));
        // Only elements that implement Accessible get a description; the hour Strings do not.
        if (list.get(position) instanceof Accessible)
            holder.itemView.setContentDescription(((Accessible) list.get(position)).contentDescription(context));
    }

    public void setList(List<ScheduleTime> scheduleTimes) {
        // Keyed by hour of day; SparseArray keeps its keys sorted, so the headings come out in
        // ascending hour order whatever the input order.
        SparseArray<List<ScheduleTime>> array = new SparseArray<>();
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
        DateTime dt;
        for (ScheduleTime st : scheduleTimes) {
            // Each time must parse with the HH:mm pattern, or DateTime.parse throws and no new
            // list is set.
            dt = DateTime.parse(st.getTime(), formatter);
            List<ScheduleTime> list = array.get(dt.getHourOfDay());
            if (list == null) list = new ArrayList<>();
            list.add(st);
            array.put(dt.getHourOfDay(), list);
        }
        List<Object> newList = new ArrayList<>();
        // Example: the input 07:15, 06:50, 07:40 gives "6", 06:50, "7", 07:15, 07:40. Within an
        // hour the input order is kept, and the heading has no leading zero.
        for (int i = 0; i < array.size(); i++) {
            newList.add(String.valueOf(array.keyAt(i)));
            List<ScheduleTime> sts = array.valueAt(i);
            if (sts != null)
                newList.addAll(sts);
        }
        // Replaces the list object instead of editing it, then redraws every row.
        this.list = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (list.get(position) instanceof String) ? HOUR : SCHEDULE_TIME;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
