/*
 * Callbacks an adapter implements to react to item drag, swipe-dismiss and drop.
 */
package com.lanvoza.transport.ui;

/**
 * Interface of ItemTouchHelper-Adapter
 *
 * */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoveFinish();
}
