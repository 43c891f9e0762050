/*
 * Binds one ScheduleTime to a schedule list row and opens a detail dialog when the row is tapped.
 * setTime stores the time in the holder, picks the row background from the accessibility flag, and
 * places the time text either centred or left-aligned beside the route_info icon. The click
 * listener set up in the constructor reads that stored field, so a row must be bound before it is
 * tapped. The dialog and the icon use the same test, a short trip or a dop_time other than "None",
 * so the icon shows on exactly the rows whose tap opens the dialog.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.TimeInfoAlertDialog;

public class ScheduleTimeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set by setTime and read by the click listener; rebinding a recycled holder replaces it, so a
     * tap always uses the row's current time.
     */
    private ScheduleTime scheduleTime;

    private View plate;
    private TextView time;
    private ImageView routeInfo;

    public ScheduleTimeViewHolder(View itemView) {
        super(itemView);
        this.plate = itemView;
        this.time = itemView.findViewById(R.id.time);
        this.routeInfo = itemView.findViewById(R.id.route_info);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Context context = v.getContext();
                if (scheduleTime.isShortTrip() || !scheduleTime.getDop_time().equals("None")) {
                    // TimeInfoAlertDialog fills the builder from the stored time; this code only
                    // adds a negative button, and that button just dismisses the dialog.
                    AlertDialog.Builder timeInfoAlertBuilder = new TimeInfoAlertDialog(scheduleTime, context).build();
                    timeInfoAlertBuilder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    timeInfoAlertBuilder.create().show();
                }
            }
        });
    }

    public void setTime(ScheduleTime time) {
        scheduleTime = time;
        //Форматирование времени
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.time.getLayoutParams();
        if(time.isPhysicallyChallengedSupport()) {
            plate.setBackgroundResource(R.drawable.background_supported);
        } else {
            plate.setBackgroundColor(Color.TRANSPARENT);
        }
        if (!time.getDop_time().equals("None") || time.isShortTrip()) {
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.addRule(RelativeLayout.START_OF, R.id.route_info);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.route_info);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            this.time.setLayoutParams(layoutParams);
            this.time.setText(time.getTime());
            this.routeInfo.setVisibility(View.VISIBLE);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.removeRule(RelativeLayout.START_OF);
            layoutParams.removeRule(RelativeLayout.LEFT_OF);
            // RelativeLayout.TRUE is the value a rule without an anchor view takes.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.time.setLayoutParams(layoutParams);
            this.time.setText(time.getTime());
            this.routeInfo.setVisibility(View.INVISIBLE);
        }

        // Runs after both branches, so for big times the plain text just set is replaced by an
        // underlined version of the same time.
        if(time.isBig()) {
            this.time.setText(Html.fromHtml("<u>" + time.getTime() + "</u>"));
        }
    }

}
