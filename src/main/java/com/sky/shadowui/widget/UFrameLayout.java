/*
 * FrameLayout that passes its attributes, style changes, layout, focus and drawing to three
 * helpers, which all read the UFrameLayout styleable. It also supports a "trick focus".
 * onTrickFocusChanged sets a flag bit and saves the drawable state the view would have if focused.
 * While the bit is set, onCreateDrawableState returns that saved state, so the view looks focused
 * without real focus. The shadow is drawn under or over the children depending on the shadow
 * helper's drawOnGround.
 */
package com.sky.shadowui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.ViewAgency;
import android.widget.FrameLayout;

import com.sky.clientcommon.CommonUtils;
import com.sky.shadowui.R;
import com.sky.shadowui.focus.DebugHelper;
import com.sky.shadowui.focus.FocusHelper;
import com.sky.shadowui.focus.ShadowHelper;

public class UFrameLayout extends FrameLayout implements UTrickFocusHelper {
    private static final String TAG = UFrameLayout.class.getSimpleName();

    private String debugText = "";

    /**
     * Field initializers run before the constructor body, so the helpers exist when initAttributes
     * uses them.
     */
    private DebugHelper debugHelper = new DebugHelper(this);
    private FocusHelper focusHelper = new FocusHelper(this);
    private ShadowHelper shadowHelper = new ShadowHelper(this);

    private int trickFlags = 0;
    private int[] trickDrawableState = EMPTY_STATE_SET;

    /**
     * This constructor reads no attributes; the helpers keep their defaults until a style is set.
     */
    public UFrameLayout(@NonNull Context context) {
        super(context);
    }

    public UFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public UFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @TargetApi(21)
    public UFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * Each helper builds its attribute names from "UFrameLayout", so the styleable entries must
     * use that prefix.
     */
    private void initAttributes(AttributeSet attrs) {
        debugHelper.initAttributeSet(UFrameLayout.class.getSimpleName(), attrs, R.styleable.UFrameLayout);
        focusHelper.initAttributeSet(UFrameLayout.class.getSimpleName(), attrs, R.styleable.UFrameLayout);
        shadowHelper.initAttributeSet(UFrameLayout.class.getSimpleName(), attrs, R.styleable.UFrameLayout);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UFrameLayout);

        debugText = a.getString(R.styleable.UFrameLayout_debugText);
        // The debug helper is not given this text; only the focus and shadow helpers are.
        if (!CommonUtils.isStringInvalid(debugText)) {
            focusHelper.setDebugText(debugText);
            shadowHelper.setDebugText(debugText);
        }

        a.recycle();
    }

    /**
     * 在用一个式样里面可以放若干class
     * */
    public void setUStyle(@StyleRes int styleResId) {
        // In the shadow helper, margins missing from the style stay as they were, but the drawable
        // and drawOnGround are reset.
        debugHelper.initStyle(UFrameLayout.class.getSimpleName(), styleResId, R.styleable.UFrameLayout);
        focusHelper.initStyle(UFrameLayout.class.getSimpleName(), styleResId, R.styleable.UFrameLayout);
        shadowHelper.initStyle(UFrameLayout.class.getSimpleName(), styleResId, R.styleable.UFrameLayout);
    }

    /**
     * 在用N个式样可以用
     * */
    public void setFocusStyle(@StyleRes int styleResId) {
        focusHelper.initStyle(UFrameLayout.class.getSimpleName(), styleResId, R.styleable.UFrameLayout);
    }

    /**
     * Reapplies only the shadow attributes, e.g. to swap the shadow without touching focus
     * settings.
     */
    public void setShadowStyle(@StyleRes int styleResId) {
        shadowHelper.initStyle(UFrameLayout.class.getSimpleName(), styleResId, R.styleable.UFrameLayout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after super, so the shadow bounds follow the size just laid out.
        shadowHelper.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onFocusChanged(boolean gainOrNot, int direction, @Nullable Rect previous) {
        super.onFocusChanged(gainOrNot, direction, previous);

        focusHelper.onFocusChanged(gainOrNot);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = null;

        // The copy has extraSpace zero slots at the end for callers to merge their own states
        // into; with no saved state it holds only those zeros.
        if (isTrickFocused()) {
            if (trickDrawableState != null) {
                state = new int[trickDrawableState.length + extraSpace];
                System.arraycopy(trickDrawableState, 0, state, 0, trickDrawableState.length);
            } else {
                state = new int[extraSpace];
            }
        } else {
            state = super.onCreateDrawableState(extraSpace);
        }

        return state;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Runs after super, so the shadow receives the refreshed state.
        shadowHelper.onDrawableStateChange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Ground mode draws the shadow before the children so they cover it; otherwise it goes on
        // top. The debug overlay is drawn last either way.
        if (shadowHelper.isDrawOnGround()) {
            shadowHelper.onDraw(canvas);
            super.dispatchDraw(canvas);
            debugHelper.onDraw(canvas);
        } else {
            super.dispatchDraw(canvas);
            shadowHelper.onDraw(canvas);
            debugHelper.onDraw(canvas);
        }
    }

    @Override
    public void onTrickFocusChanged(boolean gainOrNot) {
        // bit 2 marks the trick focus state
        if (gainOrNot) {
            trickFlags |= 2;
        } else {
            trickFlags &= ~2;
        }

        // temporarily fake the focus flag to capture the focused drawable state
        boolean orig = isFocused();
        ViewAgency.setFocusFlag(this, gainOrNot);
        // Calls super because this class's override would return the old saved state while the bit
        // is set; extraSpace 0 gives the state array with no spare slots.
        trickDrawableState = super.onCreateDrawableState(0);
        // Restores the real flag so isFocused stays true to actual focus.
        ViewAgency.setFocusFlag(this, orig);

        focusHelper.onFocusChanged(gainOrNot);

        // Rebuilding the drawable state runs drawableStateChanged, which updates the shadow;
        // invalidate then redraws.
        refreshDrawableState();
        invalidate();
    }

    @Override
    public boolean isTrickFocused() {
        return (trickFlags & 2) != 0;
    }
}
