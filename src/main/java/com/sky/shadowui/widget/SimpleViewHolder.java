/*
 * RecyclerView holder that only wraps its item view.
 */
package com.sky.shadowui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
