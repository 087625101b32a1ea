/*
 * Supplies a horizontal list view with one UserItemView per user, filled with that user's portrait
 * and name. The count is the list size, and the list is held by reference, so the items follow the
 * caller's list.
 */
package com.zennetra.photos.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.sky.shadowui.widget.USimpleHorizontalListView;
import com.zennetra.photos.bean.User;
import com.zennetra.photos.view.UserItemView;

import java.util.List;

/**
 * 用户Adapter
 */

public class UserAdapter extends USimpleHorizontalListView.Adapter<UserItemView> {
    private static final String TAG = UserAdapter.class.getSimpleName();
    private List<User> userList;
    private Context context;

    public UserAdapter(Context context, List<User> userList) {
        this.context = context;
        this.userList = userList;
    }

    @Override
    public UserItemView getView(ViewGroup parent, int position) {
        // A new view is created for every call, with no reuse of earlier views, and its size wraps
        // its content.
        UserItemView itemView = new UserItemView(context);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);
        itemView.setImage(userList.get(position).getPortrait());
        itemView.setTitleText(userList.get(position).getUname());
        return itemView;
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

}
