/*
 * Holds one card operation: its date, type, amount, balances, tariff, agent, route and card id.
 * The kind of operation is derived from the type string and cached on first use. getRoute
 * overwrites the stored route the first time it is called. Because of this, what
 * contentDescription prints depends on whether getRoute ran first.
 */
package com.lanvoza.transport.models;

import android.content.Context;

import com.lanvoza.transport.interfaces.Accessible;

import java.util.Locale;

import org.joda.time.DateTime;

public class Transaction implements Accessible {
    private DateTime date;
    private String type, cardID, agent, route;
    private Float sum, balance, tariff;
    private Integer exemption_balance;
    private Boolean payment, refill;

    public Transaction(DateTime date, String type, Float sum, String agent, Integer exemption_balance,
                       Float balance, Float tariff, String route, String cardID) {
        this.date = date;
        this.type = type;
        this.sum = sum;
        this.agent = agent;
        this.exemption_balance = exemption_balance;
        this.balance = balance;
        this.tariff = tariff;
        this.route = route;
        this.cardID = cardID;
    }

    public DateTime getDate() {
        return date;
    }
    public Float getSum() {
        return sum;
    }
    public String getAgent() {
        return agent;
    }
    public Float getBalance() {
        return balance;
    }
    public Float getTariff() {
        return tariff;
    }
    public Integer getExemptionBalance() {
        return exemption_balance;
    }
    public String getCardID() {
        return cardID;
    }
    /**
     * Routes of up to four characters are returned unchanged. A longer route is cut at its first
     * dot when that dot is at index 1 to 5, and is otherwise emptied. For example, "12A.3" becomes
     * "12A", and "123456" becomes "". The field is overwritten, so the result is permanent.
     */
    public String getRoute() {
        if (route.length() > 4) {
            int index = route.indexOf(".");
            if (index > 0 && index <= 5) {
                route = route.substring(0, index);
            } else {
                route = "";
            }
        }
        return route;
    }
    public String getType() {
        return type;
    }
    /**
     * Cached after the first call, and true only for the exact type "payment"; isRefill works the
     * same way for "replenishment".
     */
    public Boolean isPayment() {
        if (payment == null) {
            payment = getType().equals("payment");
        }
        return payment;
    }
    public Boolean isRefill() {
        if (refill == null) {
            refill = getType().equals("replenishment");
        }
        return refill;
    }
    /**
     * This reads the route field directly, so the route is trimmed only if getRoute ran earlier.
     * %f prints six decimals, so 25.5 shows as 25.500000, with the locale's decimal separator.
     */
    public String contentDescription(Context context) {
        if (isRefill()) {
            return String.format(Locale.getDefault(), "Пополнение на сумму %f руб. %s", sum, date.toString("dd.MM.yyyy HH:mm"));
        } else {
            return String.format(Locale.getDefault(), "Проезд на маршруте %s, стоимостью %f руб. %s",
                    route, sum, date.toString("dd.MM.yyyy HH:mm"));
        }
    }
}
