package com.lanvoza.transport.ui;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Thin line below each row, drawn with the theme's list divider.
 */
public class SimpleItemDividerDecoration extends DividerItemDecoration {

    public SimpleItemDividerDecoration(Context context) {
        // VERTICAL for a vertically scrolling list.
        super(context, VERTICAL);
    }
}
