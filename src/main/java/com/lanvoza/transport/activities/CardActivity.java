/*
 * Shows one saved card, named by the "card" string extra, as a list whose first row is the card
 * and whose other rows are its transactions. The card is not held between uses: getCard reads it
 * again from DataDistributor each time. As a result, notifyUpdate always rebuilds the list from
 * what is stored at that moment. A pull starts a CardRequest, and any result it returns is merged
 * into the stored card before the list is rebuilt. The static showAddDialog lets the feed add a
 * card and then rebuild the feed.
 */
package com.lanvoza.transport.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.lanvoza.transport.R;
import com.lanvoza.transport.adapters.MainAdapter;
import com.lanvoza.transport.data.DataDistributor;
import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.CustomToast;
import com.lanvoza.transport.tasks.CardRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Card screen: the card (title, balance, concession rides left, last update) over its
 * transactions; pull to ask the server again, and a menu entry to delete the card.
 */
public class CardActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created lazily by getAdapter, so onCreate and notifyUpdate share one instance whichever of
     * them runs first.
     */
    private MainAdapter adapter;
    /**
     * Kept so the spinner can be stopped once a refresh request has finished.
     */
    private SwipeRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        // The title comes from the stored card, so the "card" extra must be present before
        // anything else runs.
        setTitle(getCard().getTitle());

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(getAdapter());
        refresh = findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        // Fills the list at once from the stored card, without any network request.
        notifyUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.card_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The card is deleted before finish, so the feed no longer lists it when it rebuilds
            // in its onResume.
            DataDistributor.deleteCard(getCard(), this);
            new CustomToast("Карта удалена", getApplicationContext()).show();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public MainAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MainAdapter(this, null);
        }
        return adapter;
    }

    /**
     * The card as saved, read anew each time so its transactions follow the history setting.
     */
    private Card getCard() {
        return DataDistributor.getCard(getIntent().getStringExtra("card"), true, this);
    }

    private void notifyUpdate() {
        Card card = getCard();
        List<Object> list = new ArrayList<>();
        // The card itself is the first row, and its transactions follow in the order
        // getTransactions returns them.
        list.add(card);
        list.addAll(card.getTransactions(this));
        getAdapter().setList(list);
    }

    @Override
    public void onRefresh() {
        // The card is read before the request starts, so its ID and title are what is sent and
        // this copy is the one updated.
        final Card card = getCard();
        new CardRequest(card.getID(), card.getTitle(), this) {
            @Override
            protected void onPostExecute(Card result) {
                if (result != null) {
                    // On success the fresh data is merged into the stored card. On failure (a null
                    // result) only a toast is shown and the stored data stays as it was.
                    card.update(result, CardActivity.this);
                } else {
                    new CustomToast("Не удалось обновить карту", CardActivity.this).show();
                }
                // The spinner stops and the list is rebuilt in both outcomes, so a failed request
                // does not leave the spinner running.
                refresh.setRefreshing(false);
                notifyUpdate();
            }
        }.execute();
    }

    /**
     * Asks for a card's number and title; the card is fetched, saved and shown in the feed. A
     * number is required; without a title the number stands for it.
     */
    public static void showAddDialog(final MainActivity activity) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_add_card, null);
        new AlertDialog.Builder(activity)
                .setTitle("Добавить карту")
                .setView(view)
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields are trimmed, so a number of only spaces counts as empty and
                        // the return below skips the request. For example, number " 123 " with an
                        // empty title requests "123" with the title "123".
                        String number = ((EditText) view.findViewById(R.id.number)).getText().toString().trim();
                        String title = ((EditText) view.findViewById(R.id.title)).getText().toString().trim();
                        if (number.isEmpty()) {
                            new CustomToast("Введите номер карты", activity).show();
                            return;
                        }
                        new CardRequest(number, title.isEmpty() ? number : title, activity) {
                            @Override
                            protected void onPostExecute(Card card) {
                                if (card == null)
                                    new CustomToast("Не удалось получить данные карты", activity).show();
                                // The feed is rebuilt whether or not the card arrived.
                                activity.notifyUpdate();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
