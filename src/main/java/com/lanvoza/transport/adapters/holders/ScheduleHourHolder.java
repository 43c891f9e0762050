/*
 * Shows an hour label and gives the row a content description for screen readers. The description
 * combines a fixed phrase, the hour and a text looked up by the hour's integer value. The hour
 * string must parse as an integer, or Integer.parseInt throws NumberFormatException before the
 * label is set.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.util.CommonFunctions;

import java.util.Locale;

public class ScheduleHourHolder extends RecyclerView.ViewHolder {

    private TextView hour;

    public ScheduleHourHolder(View itemView) {
        super(itemView);
        hour = itemView.findViewById(R.id.hour);
    }

    public void setHour(String hour) {
        this.itemView.setContentDescription(String.format(
                Locale.getDefault(),
                "Все расписания на %s %s",
                hour,
                CommonFunctions.getHourDescriptionHash().get(Integer.parseInt(hour))
        ));
        this.hour.setText(hour);
    }
}
