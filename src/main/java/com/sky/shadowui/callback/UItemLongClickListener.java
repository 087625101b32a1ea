package com.sky.shadowui.callback;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item long click (long OK press or touch) in a URecyclerView.
 */
public interface UItemLongClickListener {

    /**
     * @param parent   the list the item belongs to
     * @param itemView the item's view
     * @param position the item's adapter position
     * @return true when the long click was consumed
     */
    boolean onItemLongClick(RecyclerView parent, View itemView, int position);
}
