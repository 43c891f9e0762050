/*
 * Binds a Card to a row: the title, the last update time, the balance and an optional exemption
 * line. The last update is parsed as a Joda DateTime and rendered with the caller's formatter. The
 * balance goes through the rouble_placeholder string resource. The Context from the constructor is
 * kept only to read that resource.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.Card;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CardViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView balance;
    private TextView lastUpdate;
    private TextView excemption;
    private Context context;

    public CardViewHolder(View itemView, Context context) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        balance = itemView.findViewById(R.id.balance);
        lastUpdate = itemView.findViewById(R.id.last_update);
        excemption = itemView.findViewById(R.id.second_value);

        this.context = context;
    }

    public void setCard(Card card, DateTimeFormatter datetimeformatter) {
        title.setText(card.getTitle());
        // getLastUpdate must be text that DateTime.parse accepts, such as ISO form, or parse
        // throws and the bind fails.
        lastUpdate.setText(DateTime.parse(card.getLastUpdate()).toString(datetimeformatter));
        balance.setText(String.format(context.getResources().getString(R.string.rouble_placeholder), card.getBalance()));

        // A limit of zero or less sets GONE, so a recycled row never keeps a previous card's
        // exemption text visible.
        if (card.getExemptionLimit() > 0) {
            excemption.setText("Льгот. ост. " + card.getExemptionBalance());
            excemption.setVisibility(View.VISIBLE);
        } else {
            excemption.setVisibility(View.GONE);
        }
    }
}
