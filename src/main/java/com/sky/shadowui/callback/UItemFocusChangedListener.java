package com.sky.shadowui.callback;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Called when an item of a URecyclerView becomes the selected (trick focused) one.
 */
public interface UItemFocusChangedListener {

    /**
     * @param parent   the list the item belongs to
     * @param itemView the newly selected item's view
     * @param position the item's adapter position
     */
    void onItemFocus(RecyclerView parent, View itemView, int position);
}
