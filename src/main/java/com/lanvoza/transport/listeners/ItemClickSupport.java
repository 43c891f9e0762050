package com.lanvoza.transport.listeners;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports clicks on the rows of a RecyclerView. Each row gets the click handler when it is
 * attached, replacing any handler the row set on itself.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click before any listener is set is ignored.
            if (onItemClickListener != null) {
                // The position may be RecyclerView.NO_POSITION while the adapter is being updated.
                onItemClickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Set on each attach, so new and recycled rows both get the handler and nothing needs
        // undoing on detach.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        // Each call registers another attach listener on the view; nothing is stored on the view
        // to reuse.
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        // Read at click time, so it can be replaced or set to null at any moment.
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
