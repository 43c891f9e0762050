/*
 * Models a transport card's balance and its exemption-ride counters, persisted through
 * DataDistributor. update copies fresh figures from another Card, stamps the current time and
 * saves. The transaction history is loaded from storage on first demand and cached in the
 * instance. contentDescription turns the stored fields into a spoken Russian sentence, parsing
 * back the timestamp that save or update wrote.
 */
package com.lanvoza.transport.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvoza.transport.activities.CardActivity;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.interfaces.Accessible;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class Card implements Accessible {

    /**
     * Null until getTransactions loads it or update copies it from a fresh card.
     */
    private List<Transaction> history;
    private String card;
    private Integer exemption_balance; // остаток льготных проездов
    private Integer exemption_limit; // лимит льготных проездов
    private Float balance; //баланс
    private String last_update; //последнее обновление
    private String title;

    public Card(String card, Integer exemption_balance, Integer exemption_limit, Float balance, String last_update, String title) {
        this.card = card;
        this.exemption_balance = exemption_balance;
        this.exemption_limit = exemption_limit;
        this.balance = balance;
        this.last_update = last_update;
        this.title = title;
    }

    public String getID() {
        return card;
    }

    public Float getBalance() {
        return balance;
    }

    public String getLastUpdate() {
        return last_update;
    }

    /**
     * Copies every figure except title, so a user-set name survives a refresh. History comes
     * through card.getTransactions, which on the fresh card loads from DataDistributor if its own
     * list is still null.
     */
    public void update(Card card, Context context) {
        exemption_balance = card.getExemptionBalance();
        exemption_limit = card.getExemptionLimit();
        history = card.getTransactions(context);
        // Stored as DateTime's ISO string, the form contentDescription later reads back with
        // DateTime.parse.
        last_update = DateTime.now().toString();
        balance = card.getBalance();
        DataDistributor.saveCard(this, context);
    }

    public Integer getExemptionBalance() {
        return exemption_balance;
    }

    public Integer getExemptionLimit() {
        return exemption_limit;
    }

    public String getTitle() {
        return title;
    }

    public List<Transaction> getTransactions(Context context) {
        // Cached after the first load, so later calls return the same list until update replaces
        // it.
        if (history == null)
            history = DataDistributor.getTransactions(getID(), context);
        return history;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void save(Context context) {
        // Refreshes the timestamp before persisting, so the saved record carries the time of this
        // save.
        last_update = DateTime.now().toString();
        DataDistributor.saveCard(this, context);
    }

    public void segue(Activity activity) {
        Intent intent = new Intent(activity, CardActivity.class);
        // The extra "card" carries the card id string, not the Card object.
        intent.putExtra("card", getID());
        activity.startActivity(intent);
    }

    @Override
    public boolean equals(Object sender) {
        if (sender == this)
            return true;

        if (!(sender instanceof Card))
            return false;

        Card obj = (Card)sender;
        // last_update and history are left out, so the same card saved at different times still
        // counts as equal.
        if (!obj.getID().equals(this.getID()) ||
                !obj.getTitle().equals(this.getTitle()) ||
                !obj.getExemptionBalance().equals(this.getExemptionBalance()) ||
                !obj.getExemptionLimit().equals(this.getExemptionLimit()) ||
                !obj.getBalance().equals(this.getBalance()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the fields that equals compares, so equal cards hash alike.
        return Arrays.hashCode(new Object[]{getID(), getTitle(), getExemptionBalance(), getExemptionLimit(), getBalance()});
    }

    @Override
    public String contentDescription(Context context) {
        // Prints at most two fraction digits and drops trailing zeros, e.g. 150.5 gives "150.5"
        // and 12.0 gives "12".
        DecimalFormat df = new DecimalFormat("##.##");
        // The \G lookbehind splits after every third character, so "123456789" becomes "123 456
        // 789" and "1234" becomes "123 4". A screen reader then reads the number in groups.
        String card = TextUtils.join(" ", this.card.split("(?<=\\G...)"));
        // Expects the ISO form written by save or update; it is reformatted as dd.MM.yyyy HH:mm
        // for speech.
        DateTime date = DateTime.parse(last_update);
        return String.format(Locale.getDefault(), "Карта ТТС %s, владелец %s, баланс %s рублей, остаток льготных проездов %d, лимит льготных проездов %d, последнее обновление %s", card, title, df.format(balance), exemption_balance, exemption_limit, date.toString("dd.MM.yyyy HH:mm"));
    }
}
