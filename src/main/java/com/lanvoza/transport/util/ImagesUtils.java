package com.lanvoza.transport.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

/**
 * Drawable helpers.
 */
public class ImagesUtils {

    /**
     * Draws a (vector) drawable into a new bitmap of the given size in pixels.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height) {
        // AppCompatResources also inflates vector drawables on API levels without native support.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap, so the drawable is stretched to width x height.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
