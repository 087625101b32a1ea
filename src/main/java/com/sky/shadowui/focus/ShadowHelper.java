/*
 * Reads shadow settings for a host view from a styled attribute array and uses them to draw one
 * drawable around that view. Attribute indices are found by reflection on R.styleable, from the
 * host's class name plus a fixed suffix, so one helper serves any layout's styleable. The drawable
 * covers the view plus four pixel margins and is drawn with the canvas shifted up and left by the
 * top and left margins. The host calls initStyle or initAttributeSet, then forwards its layout,
 * draw and drawable-state callbacks; isDrawOnGround tells the host whether the shadow goes under
 * or over its children.
 */
package com.sky.shadowui.focus;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.StyleableRes;
import android.util.AttributeSet;
import android.view.View;

import com.sky.shadowui.R;

import java.lang.reflect.Field;

public class ShadowHelper {
    private static final String TAG = ShadowHelper.class.getSimpleName();

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one; it is passed as the
     * getDimension default to mean "attribute not set".
     */
    private static final float INVALID_FLOAT = Float.MIN_VALUE;
    private static final int INVALID_INT = Integer.MIN_VALUE;

    /**
     * Each suffix is appended to the host class name to form a field name, e.g. "UFrameLayout"
     * plus this gives "UFrameLayout_shadow_margin".
     */
    private static final String MARGIN = "_shadow_margin";

    private static final String MARGIN_LEFT = "_shadow_marginLeft";
    private static final String MARGIN_TOP = "_shadow_marginTop";
    private static final String MARGIN_RIGHT = "_shadow_marginRight";
    private static final String MARGIN_BOTTOM = "_shadow_marginBottom";
    private static final String SHADOW_IMAGE = "_shadow_image";
    private static final String DRAW_ON_GROUND = "_shadow_drawOnGround";

    private View target = null;

    /**
     * Pixel distances by which the shadow reaches past each side of the view; a change reaches the
     * drawable bounds only at the next onLayout with changed true.
     */
    public int marginLeft = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    public int marginBottom = 0;
    private Drawable shadowDrawable = null;
    private boolean drawOnGround = false;
    private String debugText = "";

    public ShadowHelper(View target) {
        this.target = target;
    }

    /**
     * The TypedArray is recycled right after reading, so nothing from it may be kept.
     */
    public void initStyle(String viewClazzName, int defStyleRes, @StyleableRes int[] styleableRes) {
        TypedArray a = target.getContext().obtainStyledAttributes(defStyleRes, styleableRes);
        initTypeArray(viewClazzName, a);
        a.recycle();
    }

    public void initAttributeSet(String viewClazzName, AttributeSet attributeSet, @StyleableRes int[] styleableRes) {
        TypedArray a = target.getContext().obtainStyledAttributes(attributeSet, styleableRes);
        initTypeArray(viewClazzName, a);
        a.recycle();
    }

    /**
     * The shared margin is read before the per-side ones, so a side value wins: margin 10 and
     * marginLeft 4 give left 4 and 10 on the other sides. Margins the array does not set keep
     * their earlier values, so repeated calls layer styles.
     */
    public void initTypeArray(String viewClazzName, TypedArray a) {
        int id;
        float fvalue;

        id = getResourceId(viewClazzName + MARGIN);
        // id -1 means R.styleable has no such field; getDimension returns the sentinel when the
        // attribute is not set.
        fvalue = id == -1 ? INVALID_FLOAT : a.getDimension(id, INVALID_FLOAT);
        // Any dimension within 0.01 of zero, including an explicit 0, counts as unset and leaves
        // the margin as it was.
        if (Math.abs(INVALID_FLOAT - fvalue) > 0.01f) {
            // Rounds to the nearest pixel, e.g. 10.6 becomes 11.
            int wAndH = Math.round(fvalue);

            marginLeft = wAndH;
            marginTop = wAndH;
            marginRight = wAndH;
            marginBottom = wAndH;
        }

        id = getResourceId(viewClazzName + MARGIN_LEFT);
        fvalue = id == -1 ? INVALID_FLOAT : a.getDimension(id, INVALID_FLOAT);
        if (Math.abs(INVALID_FLOAT - fvalue) > 0.01f) {
            marginLeft = Math.round(fvalue);
        }

        id = getResourceId(viewClazzName + MARGIN_TOP);
        fvalue = id == -1 ? INVALID_FLOAT : a.getDimension(id, INVALID_FLOAT);
        if (Math.abs(INVALID_FLOAT - fvalue) > 0.01f) {
            marginTop = Math.round(fvalue);
        }

        id = getResourceId(viewClazzName + MARGIN_RIGHT);
        fvalue = id == -1 ? INVALID_FLOAT : a.getDimension(id, INVALID_FLOAT);
        if (Math.abs(INVALID_FLOAT - fvalue) > 0.01f) {
            marginRight = Math.round(fvalue);
        }

        id = getResourceId(viewClazzName + MARGIN_BOTTOM);
        fvalue = id == -1 ? INVALID_FLOAT : a.getDimension(id, INVALID_FLOAT);
        if (Math.abs(INVALID_FLOAT - fvalue) > 0.01f) {
            marginBottom = Math.round(fvalue);
        }

        id = getResourceId(viewClazzName + SHADOW_IMAGE);
        // Unlike the margins, the drawable is replaced on every call, and becomes null when the
        // style does not define one.
        shadowDrawable = id == -1 ? null : a.getDrawable(id);
        if (null != shadowDrawable) {
            // Sizes the bounds at once in case layout has already run; before the first layout
            // width and height are 0, so the bounds cover the margins only.
            onLayout(true,0,0,target.getWidth(),target.getHeight());
        }

        id = getResourceId(viewClazzName + DRAW_ON_GROUND);
        // Reset to false whenever the attribute is absent.
        drawOnGround = id != -1 && a.getBoolean(id, false);
    }

    /**
     * Returns the static int index stored in the named R.styleable field, or -1 after printing the
     * stack trace when the field is missing or cannot be read.
     */
    private int getResourceId(String rStyleName) {
        try {
            Field f = R.styleable.class.getDeclaredField(rStyleName);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public String getDebugText() {
        return debugText == null ? "" : debugText;
    }

    public void setDebugText(String debugText) {
        this.debugText = debugText;
    }

    /**
     * The bounds start at 0,0 and are as wide as the view plus both side margins: a 100 px view
     * with margins 10 and 10 gives 120. They are updated only when changed is true.
     */
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed && shadowDrawable != null)  {
            shadowDrawable.setBounds(0,
                                 0,
                                 right - left + marginLeft + marginRight,
                                 bottom - top + marginTop + marginBottom);
        }
    }

    public void onDraw(Canvas canvas) {
        if (shadowDrawable != null) {
            // Moves the origin so the drawable's corner sits marginLeft and marginTop outside the
            // view, then undoes the shift for whatever the host draws next. Part of the shadow is
            // therefore outside the view's bounds.
            canvas.translate(marginLeft * -1, marginTop * -1);
            shadowDrawable.draw(canvas);
            canvas.translate(marginLeft, marginTop);
        }
    }

    public boolean isDrawOnGround() {
        return drawOnGround;
    }

    /**
     * Copies the host's drawable state into the shadow, so a state-list drawable follows focus and
     * press.
     */
    public void onDrawableStateChange() {
        if (shadowDrawable != null) {
            shadowDrawable.setState(target.getDrawableState());

            if (target.isDuplicateParentStateEnabled()) {
                target.invalidate();
            }
        }
    }
}
