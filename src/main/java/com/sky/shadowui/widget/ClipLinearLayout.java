/*
 * LinearLayout that lets children draw past their own bounds and asks DrawingUtils in which order
 * to draw them. When focus moves to a different child, the layout redraws so that order can follow
 * the new focus.
 */
package com.sky.shadowui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sky.shadowui.R;
import com.sky.shadowui.focus.DrawingUtils;

public class ClipLinearLayout extends LinearLayout {
    private static final String TAG = ClipLinearLayout.class.getSimpleName();

    private String debugText = "";

    public ClipLinearLayout(Context context) {
        super(context);
        init();
    }

    public ClipLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        init();
    }

    public ClipLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
        init();
    }

    @TargetApi(21)
    public ClipLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
        init();
    }

    /**
     * Turning off clipping lets a child's shadow show outside its bounds; enabling a custom
     * drawing order is what makes the framework call getChildDrawingOrder.
     */
    private void init() {
        setClipChildren(false);
        setChildrenDrawingOrderEnabled(true);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClipLinearLayout);

        // getString returns null when the attribute is absent.
        debugText = a.getString(R.styleable.ClipLinearLayout_debugText);

        a.recycle();
    }

    /**
     * Redraws when a different child takes focus, so the drawing order is updated.
     * */
    @Override
    public void requestChildFocus(View child, View focused) {
        // The check must come before super, which records the new focused child.
        if (getFocusedChild() != child) {
            super.requestChildFocus(child, focused);
            invalidate();
        } else {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Maps drawing step i to a child index.
        return DrawingUtils.getChildDrawingOrder(this, childCount, i);
    }
}
