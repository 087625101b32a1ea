/*
 * RelativeLayout with the same helper wiring as the frame variant: debug, focus and shadow helpers
 * read the URelativeLayout styleable and receive layout, focus, state and draw callbacks. A "trick
 * focus" bit in trickFlags makes the view report a saved copy of its focused drawable state
 * without holding real focus, and that state also reaches the shadow drawable. setDebugText sends
 * the text to all three helpers, while text from XML skips the debug helper.
 */
package com.sky.shadowui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.ViewAgency;
import android.widget.RelativeLayout;

import com.sky.clientcommon.CommonUtils;
import com.sky.shadowui.R;
import com.sky.shadowui.focus.DebugHelper;
import com.sky.shadowui.focus.FocusHelper;
import com.sky.shadowui.focus.ShadowHelper;

public class URelativeLayout extends RelativeLayout implements UTrickFocusHelper {
    private static final String TAG = URelativeLayout.class.getSimpleName();

    private String debugText = "";

    /**
     * Created before any constructor body runs, so attribute reading can use them.
     */
    private DebugHelper debugHelper = new DebugHelper(this);
    private FocusHelper focusHelper = new FocusHelper(this);
    private ShadowHelper shadowHelper = new ShadowHelper(this);

    private int trickFlags = 0;
    private int[] trickDrawableState = EMPTY_STATE_SET;

    /**
     * No attributes are read here; call setUStyle or the narrower setters to configure the
     * helpers.
     */
    public URelativeLayout(Context context) {
        super(context);
    }

    public URelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public URelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    @TargetApi(21)
    public URelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * Helper attribute names are formed from "URelativeLayout", e.g.
     * "URelativeLayout_shadow_margin".
     */
    private void initAttributes(AttributeSet attrs) {
        debugHelper.initAttributeSet(URelativeLayout.class.getSimpleName(), attrs, R.styleable.URelativeLayout);
        focusHelper.initAttributeSet(URelativeLayout.class.getSimpleName(), attrs, R.styleable.URelativeLayout);
        shadowHelper.initAttributeSet(URelativeLayout.class.getSimpleName(), attrs, R.styleable.URelativeLayout);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.URelativeLayout);

        debugText = a.getString(R.styleable.URelativeLayout_debugText);
        // Text that CommonUtils reports invalid is not passed on, and the debug helper gets none
        // from XML.
        if (!CommonUtils.isStringInvalid(debugText)) {
            focusHelper.setDebugText(debugText);
            shadowHelper.setDebugText(debugText);
        }

        a.recycle();
    }

    /**
     * XxxLayout 里面， 你可以在构造函数中：
     * 这里放的是所有集合
     * 如果你想用详细的话，请重载下面的方法，来获得更细粒度的样式
     * */
    public void setUStyle(@StyleRes int styleResId) {
        debugHelper.initStyle(URelativeLayout.class.getSimpleName(), styleResId, R.styleable.URelativeLayout);
        focusHelper.initStyle(URelativeLayout.class.getSimpleName(), styleResId, R.styleable.URelativeLayout);
        shadowHelper.initStyle(URelativeLayout.class.getSimpleName(), styleResId, R.styleable.URelativeLayout);
    }

    /**
     * Unlike the XML path, this also updates the debug helper and passes the value through without
     * a validity check.
     */
    public void setDebugText(String debugText) {
        this.debugText = debugText;
        debugHelper.setDebugText(debugText);
        focusHelper.setDebugText(debugText);
        shadowHelper.setDebugText(debugText);
    }

    public void setFocusStyle(@StyleRes int styleResId) {
        focusHelper.initStyle(URelativeLayout.class.getSimpleName(), styleResId, R.styleable.URelativeLayout);
    }

    public void setShadowStyle(@StyleRes int styleResId) {
        // Reapplying a shadow style replaces the drawable and drawOnGround but keeps margins the
        // style omits.
        shadowHelper.initStyle(URelativeLayout.class.getSimpleName(), styleResId, R.styleable.URelativeLayout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Super lays out first; the shadow is then sized to this view's width and height plus its
        // margins.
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

        // Trailing slots are left zero so the caller can merge more states into them.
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

        // After super refreshes the state, the shadow drawable's state is updated to match.
        shadowHelper.onDrawableStateChange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Order decides layering: shadow before children puts it beneath them, after puts it over
        // them.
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
        // Uses super so this override's trick branch, already active once the bit is set, is
        // skipped.
        trickDrawableState = super.onCreateDrawableState(0);
        ViewAgency.setFocusFlag(this, orig);

        focusHelper.onFocusChanged(gainOrNot);

        // refreshDrawableState leads to onCreateDrawableState and then drawableStateChanged, so
        // the saved state reaches the shadow.
        refreshDrawableState();
        invalidate();
    }

    @Override
    public boolean isTrickFocused() {
        // True only while the trick bit, value 2, is set.
        return (trickFlags & 2) != 0;
    }

}
