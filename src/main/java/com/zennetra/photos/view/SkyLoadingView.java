/*
 * Builds its content in code rather than from a layout: a vertical, centred column with a spinner
 * above a white TextView, on a translucent black background; the text stays empty until
 * setLoadingText is called.
 */
package com.zennetra.photos.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text under it, shown while a request runs.
 */
public class SkyLoadingView extends LinearLayout {
    private TextView loadingText;

    public SkyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Alpha 0xB0 is 176 of 255, about 69% opaque black, so the screen behind stays faintly
        // visible.
        setBackgroundColor(0xB0000000);
        addView(new ProgressBar(context));
        loadingText = new TextView(context);
        loadingText.setTextColor(Color.WHITE);
        // A bare number here is in scaled pixels (sp).
        loadingText.setTextSize(20);
        addView(loadingText);
    }

    public void setLoadingText(@StringRes int resId) {
        loadingText.setText(resId);
    }
}
