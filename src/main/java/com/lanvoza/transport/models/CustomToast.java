/*
 * Shows text in a toast with a custom layout. show inflates R.layout.toast, puts the text into its
 * toast_text view and displays it at the bottom of the screen for the long duration. The setters
 * let one instance be reused for other text or another context.
 */
package com.lanvoza.transport.models;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvoza.transport.R;

public class CustomToast {
    private String text;
    private Context context;

    public CustomToast(String text, Context context) {
        this.text = text;
        this.context = context;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void show() {
        // Returns without showing anything when there is no context or the text is null or empty.
        if (context == null || text == null || text.isEmpty())
            return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the Toast itself hosts the view.
        View layout = inflater.inflate(R.layout.toast, null, false);

        Toast toast = new Toast(context);

        TextView message = layout.findViewById(R.id.toast_text);
        message.setText(text);
        // Horizontal offset 0 and vertical offset 100 pixels up from the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
