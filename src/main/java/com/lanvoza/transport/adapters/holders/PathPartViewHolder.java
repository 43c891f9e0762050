/*
 * Shows one part of a found path. A route part gets a walking or a bus icon. A transition whose
 * next part is not a footway also loads live predictions for its checkpoint into a nested
 * RecyclerView. Each bind first resets the predictions list, the nearest label and the click
 * listener, so a reused row shows nothing from its previous part. Loading runs a TimesRequest, and
 * when it finishes it fills the adapter captured at call time; tapping the list runs the request
 * again.
 */
package com.lanvoza.transport.adapters.holders;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.PredictionsAdapter;
import com.lanvoza.transport.models.Checkpoint;
import com.lanvoza.transport.models.routeFinder.PathPartInterface;
import com.lanvoza.transport.models.routeFinder.PathRoute;
import com.lanvoza.transport.models.routeFinder.PathTransition;
import com.lanvoza.transport.tasks.TimesRequest;

public class PathPartViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView subtitle;
    private ImageView image;

    private RecyclerView predictions;
    private TextView nearest;

    /**
     * Created lazily for each bind, so a reused row starts with no predictions.
     */
    private PredictionsAdapter adapter;

    public PathPartViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.path_part_title);
        subtitle = itemView.findViewById(R.id.path_part_subtitle);
        image = itemView.findViewById(R.id.route_type);
        predictions = itemView.findViewById(R.id.predictions);
        nearest = itemView.findViewById(R.id.nearest);
    }

    public void setPathPart(final PathPartInterface part, final Activity context) {
        title.setText(part.getTitle());
        title.setTextColor(ContextCompat.getColor(context,R.color.text_color_primary));
        subtitle.setText(part.getSubtitle());
        subtitle.setTextColor(ContextCompat.getColor(context, R.color.text_color_additional));

        // The adapter and layout manager are reset on every bind, and the nearest label and the
        // tap listener are cleared until a transition says otherwise.
        adapter = null;
        // Attaching the adapter before any request means the list stays empty until a TimesRequest
        // finishes.
        predictions.setAdapter(getAdapter(context));
        predictions.setLayoutManager(new LinearLayoutManager(context));
        nearest.setVisibility(View.GONE);
        predictions.setOnClickListener(null);

        if(part instanceof PathRoute) {
            image.setVisibility(View.VISIBLE);
            Resources resources = context.getResources();

            if(((PathRoute) part).footway) {
                image.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.walking_vector, null));
            } else {
                image.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.bus, null));
            }
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            image.setVisibility(View.INVISIBLE);
            if(part instanceof PathTransition) {
                final PathTransition transition = (PathTransition) part;
                // Predictions load only when a non-walking part follows. A null next or a footway
                // next leaves nearest hidden and sends no request.
                if(transition.next != null && !transition.next.footway) {
                    nearest.setVisibility(View.VISIBLE);
                    load(transition, context);

                    predictions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap repeats the request for the same transition and refreshes
                            // its predictions.
                            load((PathTransition)part, context);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing when the transition has no checkpoint. Otherwise it requests times and then
     * fills the adapter of the bind that asked with the transition's predictions.
     */
    private void load(final PathTransition transition,final Context context) {
        Checkpoint checkpoint = transition.getCheckpoint(context);
        // The adapter is captured now. If the row is rebound before the request finishes, the
        // result goes into the old bind's adapter rather than the new part's list.
        final PredictionsAdapter boundAdapter = getAdapter(context);
        if(checkpoint != null) {
            new TimesRequest(context, checkpoint, false) {
                @Override
                protected void onPostExecute(Void aVoid) {
                    // This reattaches the holder's current adapter and sets a DefaultItemAnimator
                    // before the captured adapter receives the transition's predictions.
                    predictions.setAdapter(getAdapter(context));
                    predictions.setItemAnimator(new DefaultItemAnimator());
                    boundAdapter.setList(transition.getPredictions(context));
                }
            }.execute();
        }
    }

    /**
     * Returns the existing adapter. On the first call after adapter is set to null, it creates one
     * with the given Context; later Contexts are ignored until the next reset.
     */
    public PredictionsAdapter getAdapter(Context context) {
        if(adapter == null) {
            adapter = new PredictionsAdapter(context);
        }
        return adapter;
    }
}
