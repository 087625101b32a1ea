/*
 * Scales a view up when it gains focus and back to 1 when it loses it, with sizes and timings read
 * from styleable attributes named after the view class. Gaining focus runs either one animation to
 * the final scale or two in sequence. In the two-step case the view first goes to an interim scale
 * within interimDuration, then to the final scale in the rest of zoomInDuration. Each zoom cancels
 * the running animation and starts from the view's current scale, so rapid focus changes pick up
 * where the last one stopped.
 */
package com.sky.shadowui.focus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.TypedArray;
import android.support.annotation.StyleableRes;
import android.util.AttributeSet;
import android.view.View;

import com.sky.shadowui.R;

import java.lang.reflect.Field;

/**
 * Focus 效果
 */
public class FocusHelper {

    private static final String TAG = FocusHelper.class.getSimpleName();

    // 目标 View
    private View target = null;

    /**
     * Marks an interim scale left unset, so it can fall back to the final scale.
     */
    private static final float INVALID_FLOAT = Float.MAX_VALUE;

    private static final String INTERIM_SCALE_X = "_interimScaleX";
    private static final String INTERIM_SCALE_Y = "_interimScaleY";

    private static final String FINAL_SCALE_X = "_finalScaleX";
    private static final String FINAL_SCALE_Y = "_finalScaleY";

    private static final String INTERIM_DURATION = "_interimDuration";
    private static final String ZOOM_IN_DURATION = "_zoomInDuration";
    private static final String ZOOM_OUT_DURATION = "_zoomOutDuration";

    // 控制层级
    private static final String BRING_TO_FRONT = "_bringToFront";

    /**
     * The interim scale equals the final one unless configured, which makes zoomIn a single stage.
     */
    public float interimScaleX = 1f;
    public float interimScaleY = 1f;

    public float finalScaleX = 1f;
    public float finalScaleY = 1f;

    /**
     * Milliseconds; interimDuration is part of zoomInDuration, not added to it.
     */
    private int zoomInDuration = 300;
    private int zoomOutDuration = 300;
    private int interimDuration = 0;

    /**
     * The running zoom, kept only so the next zoom can cancel it.
     */
    private AnimatorSet animator = null;

    private String debugText = "";

    public FocusHelper(View view) {
        target = view;
    }

    /**
     * Copies the scales and durations onto a helper for another view; debugText and any running
     * animation are not copied.
     */
    public FocusHelper clone(View target) {
        FocusHelper helper = new FocusHelper(target);
        helper.interimScaleX = interimScaleX;
        helper.interimScaleY = interimScaleY;
        helper.finalScaleX = finalScaleX;
        helper.finalScaleY = finalScaleY;

        helper.zoomInDuration = zoomInDuration;
        helper.zoomOutDuration = zoomOutDuration;
        helper.interimDuration = interimDuration;

        return helper;
    }

    //-------------------
    // 初始化
    //-------------------

    /**
     * 解析样式 <style></style> 中的配置
     *
     * @param viewClazzName 不含包名的当前类名
     * @param styleRes res id
     */
    public void initStyle(String viewClazzName, int styleRes, @StyleableRes int[] attrs) {
        TypedArray arr = target.getContext().obtainStyledAttributes(styleRes, attrs);

        initTypedArray(viewClazzName, arr);

        arr.recycle();
    }

    /**
     * 解析布局 XML 文件中的配置
     *
     * @param viewClazzName 不含包名的当前类名
     * @param set attribute set
     */
    public void initAttributeSet(String viewClazzName, AttributeSet set, @StyleableRes int[] attrs) {
        TypedArray arr = target.getContext().obtainStyledAttributes(set, attrs);

        initTypedArray(viewClazzName, arr);

        arr.recycle();
    }

    /**
     * Finals are read before interims because an unset interim copies its final. Example: with
     * only _finalScaleX = 1.2 set, finalScaleX and interimScaleX both become 1.2 while the Y
     * scales stay 1.
     */
    public void initTypedArray(String viewClazzName, TypedArray arr) {
        int id;

        // 每一个配置都是res id
        id = getResourceId(viewClazzName + FINAL_SCALE_X);
        finalScaleX = id == -1 ? 1f : arr.getFloat(id, 1f);

        id = getResourceId(viewClazzName + FINAL_SCALE_Y);
        finalScaleY = id == -1 ? 1f : arr.getFloat(id, 1f);

        id = getResourceId(viewClazzName + INTERIM_SCALE_X);
        interimScaleX = id == -1 ? INVALID_FLOAT : arr.getFloat(id, INVALID_FLOAT);
        if (interimScaleX == INVALID_FLOAT) {
            interimScaleX = finalScaleX;
        }

        id = getResourceId(viewClazzName + INTERIM_SCALE_Y);
        interimScaleY = id == -1 ? INVALID_FLOAT : arr.getFloat(id, INVALID_FLOAT);
        if (interimScaleY == INVALID_FLOAT) {
            interimScaleY = finalScaleY;
        }

        // 时间
        id = getResourceId(viewClazzName + INTERIM_DURATION);
        // Absent attributes give 0 for the interim stage and 300 for each zoom.
        interimDuration = id == -1 ? 0 : arr.getInt(id, 0);

        // 时间
        id = getResourceId(viewClazzName + ZOOM_IN_DURATION);
        zoomInDuration = id == -1 ? 300 : arr.getInt(id, 300);

        id = getResourceId(viewClazzName + ZOOM_OUT_DURATION);
        zoomOutDuration = id == -1 ? 300 : arr.getInt(id, 300);
    }

    public String getDebugText() {
        return debugText == null ? "" : debugText;
    }

    public void setDebugText(String debugText) {
        this.debugText = debugText;
    }

    //-------------------
    // Focus 特效
    //-------------------

    /**
     * 焦点变化时调用，获焦时放大，失焦时缩小
     *
     * @param gainFocus true: 获取焦点; false: 失去焦点
     */
    public void onFocusChanged(boolean gainFocus) {

        if (gainFocus) {

            zoomIn();

        } else {

            zoomOut();
        }
    }

    /**
     * 获取焦点,放大 View
     * 特别注意要调用 setPivotX 方法控制缩放轴心,否则 X 轴方向放大会偏移
     */
    public void zoomIn() {
        // Cancelling stops the old animation at its current values, which the next lines read as
        // the start point.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        float curScaleX = target.getScaleX();
        float curScaleY = target.getScaleY();

        // 只存在一次的变换

        if (interimScaleX == finalScaleX && interimScaleY == finalScaleY) {

            // Comparisons are exact, so a view left part-way, say at 1.05, still animates.
            if (curScaleX == finalScaleX && curScaleY == finalScaleY) {

                // 已经达到最终效果，直接返回

            } else {

                // 执行最终效果的特效
                animator = new AnimatorSet();
                animator.play(
                    ObjectAnimator.ofPropertyValuesHolder(target,
                        PropertyValuesHolder.ofFloat("scaleX", curScaleX, finalScaleX),
                        PropertyValuesHolder.ofFloat("scaleY", curScaleY, finalScaleY))
                );
                // One animation from the current scale straight to the final one over the whole
                // zoomInDuration.
                animator.setDuration(zoomInDuration);
                animator.setTarget(target);
                animator.start();
            }

        } else if (curScaleX == interimScaleX && curScaleY == interimScaleY) {

            // 只进行 interim 向 final 的变换，适合快速获焦状态下的处理

            // 执行最终效果的特效
            animator = new AnimatorSet();
            // Reached when the view sits exactly at the interim scale, so only the second stage
            // runs, taking zoomInDuration minus interimDuration; with 300 and 100 that is 200 ms.
            animator.play(
                ObjectAnimator.ofPropertyValuesHolder(target,
                    PropertyValuesHolder.ofFloat("scaleX", interimScaleX, finalScaleX),
                    PropertyValuesHolder.ofFloat("scaleY", interimScaleY, finalScaleY))
            );
            animator.setDuration(zoomInDuration - interimDuration);
            animator.setTarget(target);
            animator.start();

        } else {

            // 完整的两段变换
            animator = new AnimatorSet();
            // before() starts the second animation when the first ends. Example: from 1.0 with
            // interim 1.1, final 1.2, interimDuration 100 and zoomInDuration 300, the view reaches
            // 1.1 at 100 ms and 1.2 at 300 ms. interimDuration must not exceed zoomInDuration,
            // since the animator rejects a negative duration.
            animator
                .play(ObjectAnimator.ofPropertyValuesHolder(target,
                    PropertyValuesHolder.ofFloat("scaleX", curScaleX, interimScaleX),
                    PropertyValuesHolder.ofFloat("scaleY", curScaleY, interimScaleY))
                    .setDuration(interimDuration))
                .before(ObjectAnimator.ofPropertyValuesHolder(target,
                    PropertyValuesHolder.ofFloat("scaleX", interimScaleX, finalScaleX),
                    PropertyValuesHolder.ofFloat("scaleY", interimScaleY, finalScaleY))
                    .setDuration(zoomInDuration - interimDuration));
            // Setting the target on the set passes it on to the child animations.
            animator.setTarget(target);
            animator.start();
        }
    }

    /**
     * 失去焦点,缩小 View
     * 特别注意要调用 setPivotX 方法控制缩放轴心,否则 X 轴方向放大会偏移
     */
    public void zoomOut() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        float curScaleX = target.getScaleX();
        float curScaleY = target.getScaleY();

        // The resting scale is always 1, whatever the configured scales; an exact 1 means there is
        // nothing to undo.
        if (curScaleX == 1.0f && curScaleY == 1.0f) {

            // 已经达到最终效果，直接返回

        } else {

            // 执行最终效果的特效
            animator = new AnimatorSet();
            animator
                .play(ObjectAnimator.ofPropertyValuesHolder(target,
                    PropertyValuesHolder.ofFloat("scaleX", curScaleX, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", curScaleY, 1f)));
            animator.setDuration(zoomOutDuration);
            animator.setTarget(target);
            animator.start();
        }
    }

    //-------------------
    // 辅助方法
    //-------------------

    private int getResourceId(String name) {
        // Looks up the R.styleable field holding the attribute's index; -1 tells initTypedArray to
        // use the default value.
        try {
            Field field = R.styleable.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return -1;
    }

}
