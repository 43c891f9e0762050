package com.lanvoza.transport.map;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves map markers smoothly.
 */
public class MarkerAnimation {
    private static final long DURATION = 1000;

    /**
     * Moves the marker from where it is to finalPosition within a second. A null marker is left
     * alone. Must be called on the main thread.
     */
    public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator) {
        if (marker == null) {
            return;
        }
        // Taken once, so every frame measures from the same start; reading the marker each frame
        // would make the steps compound.
        final LatLng startPosition = marker.getPosition();
        // Fraction 0 to 1 over DURATION ms (one second), eased at both ends.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition));
            }
        });
        animator.start();
    }
}
