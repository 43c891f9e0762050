/*
 * Fills a contact row from a Contact: the description becomes the title, the address becomes the
 * subtitle, and the icon is the drawable the contact supplies for the given Context. Both text
 * colors come from color resources on every bind, so any reused row shows the same primary and
 * additional colors.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.meta.Contact;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
    private TextView subtitle;
    private ImageView image;

    public ContactViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        subtitle = itemView.findViewById(R.id.subtitle);
        image = itemView.findViewById(R.id.icon);
    }

    public void setContact(Contact contact, Context context) {
        title.setText(contact.getDescription());
        title.setTextColor(ContextCompat.getColor(context, R.color.text_color_primary));

        subtitle.setText(contact.getAddress());
        subtitle.setTextColor(ContextCompat.getColor(context, R.color.text_color_additional));

        image.setImageDrawable(contact.getDrawable(context));
    }
}
