/*
 * Feeds a RecyclerView a mixed list of model objects held by AbstractObjectAdapter, and lets the
 * user reorder and swipe away favorites. getItemViewType maps each item's class to a ViewType
 * code. onCreateViewHolder inflates the layout and holder for that code, and onBindViewHolder
 * casts the item to the class its holder expects. The drag and dismiss callbacks change only
 * Favorite items, write the new order or the deletion back through the model, and then ask the
 * hosting MainActivity to refresh. The context passed in must be a MainActivity, since update and
 * onItemDismiss cast it to that class.
 */
package com.lanvoza.transport.adapters;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvoza.transport.R;
import com.lanvoza.transport.activities.MainActivity;
import com.lanvoza.transport.adapters.holders.CardViewHolder;
import com.lanvoza.transport.adapters.holders.ContactViewHolder;
import com.lanvoza.transport.adapters.holders.CoordinateViewHolder;
import com.lanvoza.transport.adapters.holders.EmptyObjectViewHolder;
import com.lanvoza.transport.adapters.holders.FavoriteViewHolder;
import com.lanvoza.transport.adapters.holders.HeaderViewHolder;
import com.lanvoza.transport.adapters.holders.NewsViewHolder;
import com.lanvoza.transport.adapters.holders.NullViewHolder;
import com.lanvoza.transport.adapters.holders.PredictionTimeViewHolder;
import com.lanvoza.transport.adapters.holders.ScheduleTimeViewHolder;
import com.lanvoza.transport.adapters.holders.ShutdownDateViewHolder;
import com.lanvoza.transport.adapters.holders.StringViewHolder;
import com.lanvoza.transport.adapters.holders.TrafficlightShutdownHolder;
import com.lanvoza.transport.adapters.holders.TransactionViewHolder;
import com.lanvoza.transport.enums.ViewType;
import com.lanvoza.transport.interfaces.Accessible;
import com.lanvoza.transport.interfaces.CoordinateInterface;
import com.lanvoza.transport.models.Card;
import com.lanvoza.transport.models.Favorite;
import com.lanvoza.transport.models.NewsEntry;
import com.lanvoza.transport.models.PredictionTime;
import com.lanvoza.transport.models.ScheduleTime;
import com.lanvoza.transport.models.TrafficLightShutdown;
import com.lanvoza.transport.models.Transaction;
import com.lanvoza.transport.models.meta.Contact;
import com.lanvoza.transport.models.meta.EmptyObject;
import com.lanvoza.transport.models.meta.Header;
import com.lanvoza.transport.models.meta.ShutdownDate;
import com.lanvoza.transport.ui.ItemTouchHelperAdapter;
import com.lanvoza.transport.ui.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MainAdapter extends AbstractObjectAdapter implements ItemTouchHelperAdapter {

    /**
     * Told to start a drag when a finger goes down on a favorite row; when it is null, touches
     * start no drag.
     */
    private final OnStartDragListener onStartDragListener;
    /**
     * Built lazily by getFormatter and then reused for every news and card binding.
     */
    private DateTimeFormatter formatter;

    public MainAdapter(Activity context, OnStartDragListener onStartDragListener) {
        super(context);
        this.onStartDragListener = onStartDragListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any code that is not listed below, and that null is what gets returned.
        RecyclerView.ViewHolder holder = null;
        // view type codes are the ones returned by getItemViewType
        switch (viewType) {
            case ViewType.CARD:
                View card = LayoutInflater.from(getContext()).inflate(R.layout.item_card, parent, false);
                holder = new CardViewHolder(card, getContext());
                break;
            case ViewType.NEWS_ENTRY:
                View news = LayoutInflater.from(getContext()).inflate(R.layout.item_news_entry, parent, false);
                holder = new NewsViewHolder(news);
                break;
            case ViewType.HEADER:
                View header = LayoutInflater.from(getContext()).inflate(R.layout.item_header, parent, false);
                holder = new HeaderViewHolder(header);
                break;
            case ViewType.EMPTY:
                View empty = LayoutInflater.from(getContext()).inflate(R.layout.item_empty, parent, false);
                holder = new EmptyObjectViewHolder(empty);
                break;
            case ViewType.TRANSACTION:
                View trans = LayoutInflater.from(getContext()).inflate(R.layout.item_transaction, parent, false);
                holder = new TransactionViewHolder(trans);
                break;
            case ViewType.CONTACT:
                View contact = LayoutInflater.from(getContext()).inflate(R.layout.item_simple, parent, false);
                holder = new ContactViewHolder(contact);
                break;
            case ViewType.STRING:
                View string = LayoutInflater.from(getContext()).inflate(R.layout.item_nano, parent, false);
                holder = new StringViewHolder(string);
                break;
            case ViewType.SHUTDOWNS:
                View shutdown = LayoutInflater.from(getContext()).inflate(R.layout.item_shutdown, parent, false);
                holder = new TrafficlightShutdownHolder(shutdown);
                break;
            case ViewType.SHUTDOWNS_DATE:
                View date = LayoutInflater.from(getContext()).inflate(R.layout.item_shutdown_date, parent, false);
                holder = new ShutdownDateViewHolder(date);
                break;
            case ViewType.PREDICTION:
                View predictionTime = LayoutInflater.from(getContext()).inflate(R.layout.item_prediction_time, parent, false);
                holder = new PredictionTimeViewHolder(predictionTime);
                break;
            case ViewType.SCHEDULE:
                View time = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_time, parent, false);
                holder = new ScheduleTimeViewHolder(time);
                break;
            case ViewType.FAVORITE:
                View favorite = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite, parent, false);
                holder = new FavoriteViewHolder(favorite);
                break;
            case ViewType.NEARBY:
                View coordinate = LayoutInflater.from(getContext()).inflate(R.layout.item_nearby, parent, false);
                holder = new CoordinateViewHolder(coordinate);
                break;
            // Code that getItemViewType gives to null items and to objects of no class it tests.
            case ViewType.UNDEFINED:
                View aNull = LayoutInflater.from(getContext()).inflate(R.layout.item_null, parent, false);
                holder = new NullViewHolder(aNull);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder class chosen in onCreateViewHolder decides the cast, so the item at this
        // position must be of the class that getItemViewType paired with that holder, or the cast
        // throws ClassCastException.
        if (holder != null) {
            if (holder instanceof NewsViewHolder)
                ((NewsViewHolder) holder).setNewsEntry((NewsEntry) getList().get(position), getFormatter());
            else if (holder instanceof CardViewHolder)
                ((CardViewHolder) holder).setCard((Card) getList().get(position), getFormatter());
            else if (holder instanceof HeaderViewHolder)
                ((HeaderViewHolder) holder).setTitle((Header) getList().get(position));
            else if (holder instanceof EmptyObjectViewHolder)
                ((EmptyObjectViewHolder) holder).setEmptyObject((EmptyObject) getList().get(position));
            else if (holder instanceof TransactionViewHolder)
                ((TransactionViewHolder) holder).setTransaction((Transaction) getList().get(position), getContext());
            else if (holder instanceof ContactViewHolder)
                ((ContactViewHolder) holder).setContact((Contact) getList().get(position), getContext());
            else if (holder instanceof StringViewHolder)
                ((StringViewHolder) holder).setText((String) getList().get(position));
            else if (holder instanceof TrafficlightShutdownHolder)
                ((TrafficlightShutdownHolder) holder).setShutdown((TrafficLightShutdown) getList().get(position));
            else if (holder instanceof ShutdownDateViewHolder)
                ((ShutdownDateViewHolder) holder).setDate((ShutdownDate) getList().get(position));
            else if (holder instanceof FavoriteViewHolder) {
                // Set again on every bind, replacing the listener from the holder's earlier use,
                // so the captured holder always matches the row being shown.
                holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the initial press starts a drag; moves and releases are not handled
                        // here.
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {
                            if (onStartDragListener != null)
                                onStartDragListener.onStartDrag(holder);
                        }
                        // Returning false leaves the event unconsumed, so the view's own click and
                        // touch handling still run.
                        return false;
                    }
                });
                ((FavoriteViewHolder) holder).setFavorite((Favorite) getList().get(position), getContext());
            } else if (holder instanceof CoordinateViewHolder)
                ((CoordinateViewHolder) holder).setCoordinate((CoordinateInterface) getList().get(position), getContext());
            else if (holder instanceof ScheduleTimeViewHolder)
                ((ScheduleTimeViewHolder) holder).setTime((ScheduleTime) getList().get(position));
            else if (holder instanceof PredictionTimeViewHolder)
                ((PredictionTimeViewHolder) holder).setPredictionTime((PredictionTime) getList().get(position));

            // Runs for every holder type after the specific binding, so any Accessible item gets a
            // spoken description whichever branch ran.
            Object object = getList().get(position);
            if (object instanceof Accessible)
                holder.itemView.setContentDescription(((Accessible) object).contentDescription(getContext()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getList().get(position);
        // Starts as UNDEFINED, so null items and classes not tested below fall through to
        // NullViewHolder.
        int code = ViewType.UNDEFINED;
        if (obj != null) {
            // Tests run in order and the first match wins, so an object of several listed types
            // gets the earliest code; for example Favorite outranks CoordinateInterface, which is
            // tested last.
            if (obj instanceof Card)
                code = ViewType.CARD;
            else if (obj instanceof Favorite)
                code = ViewType.FAVORITE;
            else if (obj instanceof NewsEntry)
                code = ViewType.NEWS_ENTRY;
            else if (obj instanceof Header)
                code = ViewType.HEADER;
            else if (obj instanceof EmptyObject)
                code = ViewType.EMPTY;
            else if (obj instanceof Transaction)
                code = ViewType.TRANSACTION;
            else if (obj instanceof Contact)
                code = ViewType.CONTACT;
            else if (obj instanceof String)
                code = ViewType.STRING;
            else if (obj instanceof TrafficLightShutdown)
                code = ViewType.SHUTDOWNS;
            else if (obj instanceof ShutdownDate)
                code = ViewType.SHUTDOWNS_DATE;
            else if (obj instanceof PredictionTime)
                code = ViewType.PREDICTION;
            else if (obj instanceof ScheduleTime)
                code = ViewType.SCHEDULE;
            else if (obj instanceof CoordinateInterface)
                code = ViewType.NEARBY;
        }
        return code;
    }

    /**
     * Creates the shared formatter on first use, with a two-digit day, month and year followed by
     * 24-hour hours and minutes, and returns that same instance on every later call.
     */
    private DateTimeFormatter getFormatter() {
        if (formatter == null)
            formatter = DateTimeFormat.forPattern("dd.MM.yy HH:mm");
        return formatter;
    }

    /**
     * dnd
     */

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only a Favorite at the start position can be moved; for anything else false is returned
        // and the list is left untouched.
        if (getList().get(fromPosition) instanceof Favorite) {
            // Swaps the two entries in the backing list, then tells the RecyclerView so the row
            // animates to its new place.
            Collections.swap(getList(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            //Sync
            List<Favorite> newFavoriteList = new ArrayList<>();
            // Collects the favorites in their new list order, skipping headers and any other items
            // between them.
            for (Object object : getList()) {
                if (object instanceof Favorite)
                    newFavoriteList.add((Favorite) object);
            }
            // Renumbers from 1 and saves each favorite. Example: [Header, A, B, C] with a move
            // from 1 to 2 becomes [Header, B, A, C], so B gets order 1, A gets 2 and C gets 3.
            for (int i = 0; i < newFavoriteList.size(); i++) {
                Favorite favorite = newFavoriteList.get(i);
                favorite.setFavoriteOrder(i + 1);
                favorite.update(getContext());
            }
            // Asks MainActivity to refresh after each move step, once all the new orders are
            // saved.
            update();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemDismiss(final int position) {
        // Captured before removal so that the undo action can save the same Favorite again.
        final Object object = getList().get(position);
        // Only favorites can be dismissed; for any other item neither the list nor the stored data
        // changes.
        if (object instanceof Favorite) {
            // The item leaves the list and the stored data before the snackbar appears; undo saves
            // the object again and asks MainActivity to refresh, rather than reinserting it at
            // this position.
            getList().remove(position);
            ((Favorite) object).delete(getContext());
            notifyItemRemoved(position);
            // The snackbar is anchored to MainActivity's container, so the context must be that
            // activity.
            Snackbar snackbar = Snackbar.make(((MainActivity) getContext()).getContainer(), "Запись удалена", Snackbar.LENGTH_LONG)
                    .setAction("Отмена", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Favorite) object).save(getContext());
                            ((MainActivity) getContext()).notifyUpdate();
                        }
                    });
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.main_green));
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.snackbar_background));
            snackbar.show();
            update();
        }
    }

    /**
     * Hands the refresh to the hosting activity; this throws ClassCastException if the adapter was
     * built with any other Activity.
     */
    public void update() {
        ((MainActivity) getContext()).notifyUpdate();
    }

    @Override
    public void onItemMoveFinish() {
        //ignore
    }
}
