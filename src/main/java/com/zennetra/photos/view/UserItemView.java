package com.zennetra.photos.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sky.shadowui.widget.UFrameLayout;
import com.zennetra.photos.R;

/**
 * One account tile of the chooser: portrait, name and a menu mark. The list never gives it real
 * focus; as a UFrameLayout it takes trick focus, which zooms it and shows the focused frame.
 */
public class UserItemView extends UFrameLayout {
    private SimpleDraweeView portraitView;
    private TextView titleView;
    private TextView menuView;

    public UserItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_user, this, true);
        portraitView = (SimpleDraweeView) findViewById(R.id.user_portrait);
        titleView = (TextView) findViewById(R.id.user_title);
        menuView = (TextView) findViewById(R.id.user_menu);
        setForeground(context.getResources().getDrawable(R.drawable.user_item_focus, context.getTheme()));
        setFocusStyle(R.style.UFocusTile);
    }

    public void setImage(String uri) {
        portraitView.setImageURI(uri);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the menu mark.
     */
    public void setMenuVisibility(int visibility) {
        menuView.setVisibility(visibility);
    }
}
