/*
 * Callbacks letting a view holder react when dragging starts and ends.
 */
package com.lanvoza.transport.ui;

/**
 * Interface of ItemTouchHelper-ViewHolder
 *
 * */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
