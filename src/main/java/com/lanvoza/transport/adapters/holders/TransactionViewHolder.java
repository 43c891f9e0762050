/*
 * Fills one transaction history row from a Transaction: the date, a signed sum, a route badge and
 * an agent label. The sign and route styling come from three cases: refill, payment, and anything
 * else. Every case sets both the route text and its background, because a recycled row would
 * otherwise keep the previous row's badge.
 */
package com.lanvoza.transport.adapters.holders;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.models.Transaction;

public class TransactionViewHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private TextView route;
    private TextView sum;
    private TextView agent;
    private TextView date;

    public TransactionViewHolder(View view) {
        super(view);
        image = view.findViewById(R.id.image);
        route = view.findViewById(R.id.title);
        sum = view.findViewById(R.id.sum);
        agent = view.findViewById(R.id.agent);
        date = view.findViewById(R.id.date);
    }

    public void setTransaction(Transaction transaction, Context context) {
        // Prints a two-digit day, month and year, then 24-hour hours and minutes.
        date.setText(transaction.getDate().toString("dd.MM.yy HH:mm"));
        String textSum;
        if (transaction.isRefill()) {
            // A refill gets a plus sign, no route and a fixed refill label in place of the
            // transaction's agent.
            textSum = "+" + String.format(context.getResources().getString(R.string.rouble_placeholder), transaction.getSum());
            route.setText("");
            route.setBackgroundColor(Color.TRANSPARENT);
            agent.setText(R.string.tts_refill);
        } else {
            if (transaction.isPayment()) {
                textSum = "-" + String.format(context.getResources().getString(R.string.rouble_placeholder), transaction.getSum());
                route.setText(transaction.getRoute());
                // Context.getDrawable exists only from Lollipop on, so older devices set the
                // background by resource id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    route.setBackground(context.getDrawable(R.drawable.background_transaction_route));
                } else {
                    route.setBackgroundResource(R.drawable.background_transaction_route);
                }
            } else {
                textSum = String.format(context.getResources().getString(R.string.rouble_placeholder), transaction.getSum());
                route.setBackgroundColor(Color.TRANSPARENT);
                // Both branches set the text, so a recycled row never keeps an old route.
                if (!transaction.getRoute().equals("")) {
                    route.setText(transaction.getRoute());
                } else {
                    route.setText("");
                }
            }
            agent.setText(transaction.getAgent());
        }
        sum.setText(textSum);
    }
}
