/*
 * Fetches a transport card's balance through PublicApiLoader on a background thread and turns the
 * reply into a Card. It saves that card and hands it, or null on any failure, to the subclass's
 * onPostExecute.
 */
package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.data.parsers.DateTimeParser;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Card;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Запрос на информацию по карте
 */
public abstract class CardRequest extends AsyncTask<Void, Void, Card> {

    private String cardID;
    private String title;
    private Context context;

    protected CardRequest(String cardID, String title, Context context) {
        this.cardID = cardID;
        this.title = title;
        this.context = context;
    }

    @Override
    protected Card doInBackground(Void... voids) {
        // A null reply means no card, and nothing is saved.
        String response = PublicApiLoader.getBalance(cardID, context);
        if (response != null) {
            Card card;
            // The literal reply EMPTY_CARD builds a card with zero numeric fields and an empty
            // string instead of parsing JSON.
            if (response.equals("EMPTY_CARD")) {
                card = new Card(cardID, 0, 0, 0.0f, "",title);
            } else {
                card = parse(response);
            }
            if (card != null) {
                // A title given to the constructor replaces whatever the parsed JSON carried; a
                // null title keeps the parsed one.
                if (title != null) card.setTitle(title);
                card.save(context);
                return card;
            }
        }
        return null;
    }

    private Card parse(String string) {
        GsonBuilder builder = new GsonBuilder();
        // DateTime fields in the JSON must follow the pattern day.month.two-digit-year
        // hours:minutes:seconds, or parsing fails.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd.MM.yy HH:mm:ss");
        builder.registerTypeAdapter(DateTime.class, new DateTimeParser(dtf));
        Gson gson = builder.create();
        try {
            return gson.fromJson(string, Card.class);
        } catch (JsonSyntaxException e) {
            LogManager.logError(e, "CardRequest::parse", context);
            return null;
        }
    }

    @Override
    protected abstract void onPostExecute(Card card);
}
