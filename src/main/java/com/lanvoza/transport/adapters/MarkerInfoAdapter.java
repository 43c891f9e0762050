package com.lanvoza.transport.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lanvoza.transport.R;

/**
 * Info window contents with the marker's title and its snippet on as many lines as it has.
 */
public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

    private Activity activity;

    public MarkerInfoAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null keeps the default window frame; only its contents are replaced.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // No parent: the map draws this view into its own window.
        View view = activity.getLayoutInflater().inflate(R.layout.marker_info_window, null);
        TextView title = view.findViewById(R.id.title);
        TextView subtitle = view.findViewById(R.id.subtitle);

        title.setText(marker.getTitle());
        // A null or empty snippet hides the second line instead of leaving a blank gap.
        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
            subtitle.setText(marker.getSnippet());
        } else {
            // A new view is inflated on each call, so GONE never has to be undone.
            subtitle.setVisibility(View.GONE);
        }
        return view;
    }
}
