/*
 * Keeps an ordered list of arbitrary objects for a RecyclerView and turns each new list into
 * separate remove, insert and move edits. setList runs three passes in a fixed order. After the
 * removal and insertion passes, the held list contains exactly the new items, so the last pass
 * only has to fix their order.
 */
package com.lanvoza.transport.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds items of any type and applies a new list as separate remove, insert and move notifications
 * instead of one full refresh. Items are matched with equals(), so an item repeated in a new
 * list is shown once, at its first place.
 */
abstract class AbstractObjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Object> list = new ArrayList<>();
    private Context context;
    AbstractObjectAdapter(Context context) {
        this.context = context;
    }
    public Context getContext() { return context; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private Object removeItem(int position) {
        final Object model = list.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    private void moveItem(int fromPosition, int toPosition) {
        final Object model = list.remove(fromPosition);
        list.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Worked example: the held list is [A,B,C] and the new list is [C,A,D]. The removal pass drops
     * B, giving [A,C]. The addition pass notifies positions 0 and 1 as changed and inserts D at 2,
     * giving [A,C,D]. The move pass walks from the end, moves A from 0 to 1, and ends with
     * [C,A,D].
     */
    public void setList(List newList) {
        List newObjects = new ArrayList<>();

        for (Object object : newList) {
            if (!newObjects.contains(object)) newObjects.add(object);
        }

        applyAndAnimateRemovals(newObjects);
        applyAndAnimateAdditions(newObjects);
        applyAndAnimateMovedItems(newObjects);
    }

    private void addItem(int position, Object model) {
        list.add(position, model);
        notifyItemInserted(position);
    }

    private void applyAndAnimateRemovals(List<Object> newObjects) {
        // Walks backwards so that removing an index does not shift the indexes still to be
        // checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            final Object model = list.get(i);
            if (!newObjects.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Object> newObjects) {
        for (int i = 0, count = newObjects.size(); i < count; i++) {
            final Object model = newObjects.get(i);
            if (!list.contains(model)) {
                addItem(i, model);
            } else {
                notifyItemChanged(i);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Object> newObjects) {
        // Positions after toPosition already hold their final items when it is reached, so indexOf
        // can only find the wanted item at or before toPosition.
        for (int toPosition = newObjects.size() - 1; toPosition >= 0; toPosition--) {
            final Object model = newObjects.get(toPosition);
            final int fromPosition = list.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public Object getItem(int position) {
        // A negative position gives null, but a position at or past the size still throws from
        // List.get.
        return position >= 0 ? list.get(position) : null;
    }

    public List<Object> getList() {
        // Returns the live backing list, so edits made through it send no notifications.
        return list;
    }
}
