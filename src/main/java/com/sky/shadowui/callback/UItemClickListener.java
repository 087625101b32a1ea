package com.sky.shadowui.callback;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item click (OK key or touch) in a URecyclerView.
 */
public interface UItemClickListener {

    /**
     * @param parent   the list the item belongs to
     * @param itemView the item's view
     * @param position the item's adapter position
     */
    void onItemClick(RecyclerView parent, View itemView, int position);
}
