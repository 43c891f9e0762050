/*
 * Shows any CoordinateInterface in a row: a title, a subtitle, an optional distance, and a logo
 * picked by the object's concrete class. The distance and logo views sit inside nested
 * RelativeLayouts, so the constructor finds them through those containers. Each bind sets every
 * view, so a recycled row keeps no stale distance or logo.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.interfaces.CoordinateInterface;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.Terminal;
import com.lanvoza.transport.util.CommonFunctions;

public class CoordinateViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView subtitle;
    private TextView distance;
    private ImageView logo;

    public CoordinateViewHolder(View itemView) {

        super(itemView);

        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);

        RelativeLayout distanceLayout = itemView.findViewById(R.id.distance);
        distance = distanceLayout.findViewById(R.id.distanceInM);

        RelativeLayout logoLayout = itemView.findViewById(R.id.logo);
        logo = logoLayout.findViewById(R.id.logopic);
    }

    public void setCoordinate(CoordinateInterface coordinate, Context context) {

        this.title.setText(coordinate.getTitle());
        this.subtitle.setText(coordinate.getSubtitle());

        // A null distance from the Context-based lookup hides the label instead of leaving it
        // empty. A number is turned into text by CommonFunctions.getDistanceString.
        Double distance = coordinate.getDistance(context);
        if (distance != null) {
            this.distance.setText(CommonFunctions.getDistanceString(distance));
            this.distance.setVisibility(View.VISIBLE);
        } else {
            this.distance.setVisibility(View.GONE);
        }

        // A Checkpoint gets the bus_station icon and a Terminal gets tts_logo. Any other
        // implementation clears the image, so a reused row shows no logo.
        if(coordinate instanceof Checkpoint) {
            this.logo.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.bus_station, null));
        } else if(coordinate instanceof  Terminal) {
            this.logo.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.tts_logo, null));
        } else {
            this.logo.setImageDrawable(null);
        }
    }
}
