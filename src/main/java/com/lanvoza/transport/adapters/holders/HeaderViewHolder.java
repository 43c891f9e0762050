/*
 * Binds a Header: its title in upper case and up to three image buttons driven by the header's
 * ButtonDescriptions. Each used button gets its description's listener, drawable and content
 * description. hideUnused hides the buttons without a description, so a recycled header keeps none
 * of an earlier header's buttons.
 */
package com.lanvoza.transport.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.meta.ButtonDescription;
import com.lanvoza.transport.models.meta.Header;

import java.util.ArrayList;
import java.util.List;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
    private List<ImageButton> imageButtons = new ArrayList<>();
    public HeaderViewHolder(View view) {
        super(view);
        title = view.findViewById(R.id.title);
        LinearLayout linearLayout = view.findViewById(R.id.buttons_container);
        imageButtons.add(linearLayout.findViewById(R.id.button1));
        imageButtons.add(linearLayout.findViewById(R.id.button2));
        imageButtons.add(linearLayout.findViewById(R.id.button3));
    }

    public void setTitle(Header header) {
        // getTitle must not be null, since toUpperCase is called on it. Upper-casing uses the
        // default locale.
        title.setText(header.getTitle().toUpperCase());

        if(header.getDescriptions() != null) {
            // Precondition: at most three descriptions, because imageButtons holds exactly three
            // buttons and get(3) would throw.
            for (int i = 0; i < header.getDescriptions().size(); i++) {
                ButtonDescription description = header.getDescriptions().get(i);
                ImageButton img = imageButtons.get(i);
                img.setOnClickListener(description.listener);
                img.setImageDrawable(description.drawable);
                img.setContentDescription(description.contentDescription);
                img.setVisibility(View.VISIBLE);
            }
            hideUnused(header.getDescriptions().size());
        } else {
            hideUnused(0);
        }
    }

    private void hideUnused(int lastUsed) {
        // Example: two descriptions give lastUsed 2 and rest 1, which hides only button3. Three
        // descriptions give rest 0 and hide none. Null gives 0 and hides all three.
        int rest = 3 - lastUsed;
        if(rest > 0) {
            for (int i = lastUsed; i < 3; i++) {
                ImageButton img = imageButtons.get(i);
                if(img != null) {
                    img.setVisibility(View.GONE);
                }
            }
        }
    }
}
