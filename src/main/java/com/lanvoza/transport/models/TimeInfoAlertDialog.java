/*
 * Builds, but does not show, an AlertDialog.Builder that lists the extra notes for one schedule
 * time. It inflates a layout holding a RecyclerView and fills it with the free-text notes from the
 * time's extra field, followed by fixed labels for each flag that is set. The caller must call
 * show or create on the returned builder.
 */
package com.lanvoza.transport.models;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.TimeInfoAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimeInfoAlertDialog {

    private ScheduleTime time;
    private Context context;

    public TimeInfoAlertDialog(ScheduleTime time, Context context)
    {
        this.time = time;
        this.context = context;
    }

    public AlertDialog.Builder build()
    {
        // Inflated with no parent; the builder takes the view through setView.
        View time_view = View.inflate(context, R.layout.dialog_time_info, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(time.getTime() + " - дополнительная информация")
                .setNegativeButton(android.R.string.no, null)
                .setView(time_view);

        RecyclerView list = time_view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));

        List<String> additional = new ArrayList<>();
        // "None" means there are no notes; a null extra field would throw here.
        if (!time.getDop_time().equals("None")) {
            // The split is on a literal dollar sign, so "a$b" gives two rows. Trailing empty
            // pieces are dropped by split.
            String[] tokens = time.getDop_time().split("\\$");
            for (int i = 0; i < tokens.length; i++)
            {
                additional.add(tokens[i]);
            }
        }
        // The flag labels are always appended after the notes, in this fixed order.
        if (time.isShortTrip()) {
            additional.add("Короткий рейс");
        }
        if (time.isBig()) {
            additional.add("ТС особо большого класса вместимости");
        }
        if (time.isPhysicallyChallengedSupport()) {
            additional.add("ТС оборудовано приспособлениями для граждан с ограниченными возможностями");
        }

        // The adapter is attached to the inflated view here, before the dialog exists, so the list
        // is ready when the dialog is shown.
        list.setAdapter(new TimeInfoAdapter(context, additional));

        return dialog;
    }
}
