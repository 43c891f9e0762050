/*
 * Robolectric tests of payment cards from end to end. A card is added through the add-card dialog
 * of the feed's cards header. The app then fetches the card's balance and operations from the
 * server TestHost starts. Each test reads the result from the feed row, from the card screen
 * opened from that row, and from the stored data through DataDistributor. Every test begins with
 * TestHost.fresh() and a feed that is already set up, and rides a test adds to the shared server
 * data are removed after it.
 */
package com.lanvoza.transport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.TestHost;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.Transaction;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.models.meta.Header;
import com.lanvoza.transport.stub.TransitData;
import com.lanvoza.transport.stub.TransitServer;
import com.lanvoza.transport.util.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    private TransitServer server;
    private Application app;
    private ActivityController<MainActivity> feedController;
    private MainActivity feed;
    private List<TransitData.CardOperation> operations;

    @Before
    public void setUp() {
        server = TestHost.fresh();
        // A copy of card 9876543210's operations taken before the test runs, so that tearDown can
        // drop whatever the test added to the server's list.
        operations = new ArrayList<>(server.data().card("9876543210").operations);
        app = RuntimeEnvironment.getApplication();
        // The transport data counts as fresh, so the feed starts no sync of its own.
        User.getCurrentUser().setLastDateData(app, DateTime.now());
        feedController = Robolectric.buildActivity(MainActivity.class).setup();
        feed = feedController.get();
    }

    /** The rides the tests add are taken off the stand-in, which other tests share. */
    @After
    public void tearDown() {
        // The data object's monitor is held here, as it is for every edit of the server data in
        // these tests. retainAll keeps only the operations in the copy, so the next test sees the
        // original history.
        synchronized (server.data()) {
            server.data().card("9876543210").operations.retainAll(operations);
        }
    }

    private RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.scrollToPosition(position);
        // Idling the main looper lets the RecyclerView lay out after scrollToPosition. Without
        // this, findViewHolderForAdapterPosition can return null for a row that was off screen.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private Card feedCard() {
        // Returns the first Card in the feed's list, or null when no card's data has arrived yet.
        // The tests poll it with TestHost.await.
        for (Object item : feed.getAdapter().getList())
            if (item instanceof Card)
                return (Card) item;
        return null;
    }

    private int cardsHeader() {
        List<Object> items = feed.getAdapter().getList();
        int header = 0;
        // Scans forward to the header titled "Карты". If no such header exists, the scan runs past
        // the end of the list.
        while (!(items.get(header) instanceof Header) || !((Header) items.get(header)).getTitle().equals("Карты"))
            header++;
        return header;
    }

    private long balanceRequests() {
        // Each recorded request is a string, and counting those that contain "/balance/" shows
        // whether a balance fetch was sent.
        return server.requests().stream().filter(r -> r.contains("/balance/")).count();
    }

    /** The cards header's button, the form filled in and sent. */
    private void addCard(String number, String title) {
        // button1 of the cards header opens the add-card dialog, and ShadowDialog then returns
        // that dialog as the latest one.
        row(feed, cardsHeader()).itemView.findViewById(R.id.button1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number)).setText(number);
        ((EditText) dialog.findViewById(R.id.title)).setText(title);
        // The idle runs the work posted by the positive button. The card's data can arrive later
        // than this, which is why the tests await feedCard().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The card's row in the feed tapped, and the screen it starts. */
    private CardActivity open() {
        row(feed, feed.getAdapter().getList().indexOf(feedCard())).itemView.performClick();
        // Robolectric only records the intent the feed started, so the card screen is built by
        // hand from that intent.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        return Robolectric.buildActivity(CardActivity.class, intent).setup().get();
    }

    private String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void addedCardShowsItsBalanceAndRidesInTheFeedAndOnItsScreen() {
        addCard("1234567890", "Моя карта");
        TestHost.await(() -> feedCard() != null);

        // 300 topped up, five rides at 30.
        Card card = feedCard();
        assertEquals("Моя карта", card.getTitle());
        // The balance is 300 − 5 × 30 = 150, shown with two decimals and the rouble sign.
        assertEquals("150.00 ₽", text(feed, feed.getAdapter().getList().indexOf(card), R.id.balance));
        CardActivity screen = open();
        assertEquals("Моя карта", screen.getTitle().toString());
        List<Object> items = screen.getAdapter().getList();
        assertEquals(card, items.get(0));
        assertEquals("150.00 ₽", text(screen, 0, R.id.balance));
        // Seven items: the card row plus six operations, which are five rides and the top-up. The
        // newest operation sits at index 1, and the top-up is last at index 6.
        assertEquals(7, items.size());
        Transaction newest = (Transaction) items.get(1);
        assertTrue(newest.isPayment());
        assertEquals("4", newest.getRoute());
        assertEquals("-30.00 ₽", text(screen, 1, R.id.sum));
        assertEquals(app.getString(R.string.tts_refill), text(screen, 6, R.id.agent));

        // A card with a concession limit, first by its title, shown in the row reused from the card without one.
        // It has a ride in the same second as the first card's last one, and both cards keep theirs.
        synchronized (server.data()) {
            server.data().card("9876543210").ride(server.data().card("1234567890").operations.get(5).time, server.data().routes.get(0));
        }
        addCard("9876543210", "Льготная");
        // Two Card items in the feed mean the second card's data has been loaded.
        TestHost.await(() -> feed.getAdapter().getList().stream().filter(Card.class::isInstance).count() == 2);
        // The first card still has its six stored operations after the second card's ride, which
        // has the same time, was saved next to them.
        assertEquals(items.size() - 1, DataDistributor.getTransactions("1234567890", app).size());
        // feedCard() now returns the concession card, which comes first by title. The holder last
        // bound to the card without a limit is bound to the concession card, and it must fill
        // second_value and make it visible.
        RecyclerView.ViewHolder reused = row(feed, feed.getAdapter().getList().indexOf(card));
        feed.getAdapter().bindViewHolder(reused, feed.getAdapter().getList().indexOf(feedCard()));
        TextView concession = reused.itemView.findViewById(R.id.second_value);
        assertEquals("Льгот. ост. " + feedCard().getExemptionBalance(), concession.getText().toString());
        assertEquals(View.VISIBLE, concession.getVisibility());
    }

    @Test
    public void refreshPicksUpANewRide() {
        addCard("9876543210", "Льготная");
        TestHost.await(() -> feedCard() != null);
        CardActivity screen = open();
        // The screen lists the card row and then one row per operation, so size minus one counts
        // the operations.
        int rides = screen.getAdapter().getList().size() - 1;
        int left = feedCard().getExemptionBalance();
        assertEquals("Льгот. ост. " + left, text(screen, 0, R.id.second_value));

        // The route 30 ride exists only on the server, so the screen can show it only after a
        // refresh.
        server.addRide("9876543210", "30");
        // A pull: the layout shows its spinner and calls its listener.
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        screen.onRefresh();
        // The spinner going off marks the end of the refresh.
        TestHost.await(() -> !refresh.isRefreshing());

        assertEquals(rides + 1, screen.getAdapter().getList().size() - 1);

        Transaction ride = (Transaction) screen.getAdapter().getList().get(1);
        assertEquals("30", ride.getRoute());
        // The new ride uses one concession trip, so the remaining count drops by one.
        assertEquals("Льгот. ост. " + (left - 1), text(screen, 0, R.id.second_value));
        assertEquals(rides + 1, DataDistributor.getTransactions("9876543210", app).size());
    }

    @Test
    public void historySettingKeepsOnlyLastMonthsRides() {
        // A ride two months back, which is older than the one-month window the history setting
        // keeps.
        synchronized (server.data()) {
            server.data().card("9876543210").ride(LocalDateTime.now().minusMonths(2), server.data().routes.get(0));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts_card_history", true).commit();
        addCard("9876543210", "Льготная");
        TestHost.await(() -> feedCard() != null);

        CardActivity screen = open();
        // Skips the card row at index 0.
        List<Object> shown = screen.getAdapter().getList().subList(1, screen.getAdapter().getList().size());
        DateTime monthAgo = DateTime.now().minusMonths(1);
        for (Object item : shown)
            assertTrue(((Transaction) item).getDate().isAfter(monthAgo));
        // The setting is turned off before the stored operations are read. The count is therefore
        // one more than the rows shown: the old ride was stored but kept off the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts_card_history", false).commit();
        assertEquals(shown.size() + 1, DataDistributor.getTransactions("9876543210", app).size());
    }

    @Test
    public void deletedCardIsGoneWithItsRides() {
        addCard("1234567890", "Моя карта");
        TestHost.await(() -> feedCard() != null);
        CardActivity screen = open();

        shadowOf(screen).clickMenuItem(R.id.action_delete);

        assertTrue(screen.isFinishing());
        assertTrue(DataDistributor.getCards(app).isEmpty());
        assertTrue(DataDistributor.getTransactions("1234567890", app).isEmpty());
        // Pausing and resuming the feed makes it rebuild its list. With no cards left, an
        // EmptyObject follows the cards header.
        feedController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(feedCard());
        assertTrue(feed.getAdapter().getList().get(cardsHeader() + 1) instanceof EmptyObject);
    }

    @Test
    public void cardTheServerHasNoOperationsForIsKeptWithZeroBalance() {
        // The server has no operations for this number, yet the card is kept, with only its own
        // row and a zero balance.
        addCard("5555555555", "Новая");
        TestHost.await(() -> feedCard() != null);

        CardActivity screen = open();
        assertEquals(1, screen.getAdapter().getList().size());
        assertEquals("Новая", text(screen, 0, R.id.title));
        assertEquals("0.00 ₽", text(screen, 0, R.id.balance));
    }

    @Test
    public void emptyNumberIsRefused() {
        long requests = balanceRequests();
        // A number made only of spaces is refused before any request is sent. The balance request
        // count stays the same, and a toast asks for the number.
        addCard("  ", "Без номера");

        assertNull(feedCard());
        assertTrue(DataDistributor.getCards(app).isEmpty());
        assertEquals(requests, balanceRequests());
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Введите номер карты", ((TextView) toast.findViewById(R.id.toast_text)).getText().toString());
    }
}
