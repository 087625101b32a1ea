/*
 * Draws debug overlay text for a view: a label, its focus state and bounds, plus the trick-focus
 * flag for UTrickFocusHelper views. The label comes from setDebugText or from a styleable
 * attribute found by reflection under the view's class name. Nothing is drawn until
 * setEnableDrawing(true).
 */
package com.sky.shadowui.focus;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.StyleableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.sky.shadowui.R;
import com.sky.shadowui.widget.UTrickFocusHelper;

import java.lang.reflect.Field;

/**
 * 调试标签：用于帮助查看特殊 UI 控件的信息
 */
public class DebugHelper {

    private static final String DEBUG_TEXT = "_debugText";

    private View target = null;

    private Paint paint = new Paint();
    private String debugText = "";

    /**
     * Off by default; onDraw draws nothing until it is switched on.
     */
    private boolean isDrawing = false;

    public DebugHelper(View view) {
        target = view;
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
        // The TypedArray is recycled once read, so it must not be kept past initTypedArray.
        TypedArray arr = target.getContext().obtainStyledAttributes(styleRes, attrs);

        initTypedArray(viewClazzName, arr);

        arr.recycle();
    }

    /**
     * 解析布局 XML 文件中的配置
     * @param viewClazzName 不含包名的当前类名
     * @param set attribute set
     */
    public void initAttributeSet(String viewClazzName, AttributeSet set, @StyleableRes int[] attrs) {
        TypedArray arr = target.getContext().obtainStyledAttributes(set, attrs);

        initTypedArray(viewClazzName, arr);

        arr.recycle();
    }

    /**
     * The attrs array must be the styleable array whose index field is named viewClazzName plus
     * "_debugText", because that field's value is used as the index into arr.
     */
    public void initTypedArray(String viewClazzName, TypedArray arr) {

        int id;
        id = getResourceId(viewClazzName + DEBUG_TEXT);
        // getString returns null when the attribute is not set, which overwrites any text given
        // earlier. A class without the attribute reads as unset. onDraw treats null as empty.
        debugText = id == -1 ? null : arr.getString(id);
    }

    /**
     * Reads the static int field of R.styleable with this name. A missing field prints its stack
     * trace and gives -1.
     */
    private int getResourceId(String name) {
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

    //-------------------
    // 设置方法
    //-------------------

    public void setEnableDrawing(boolean allowDrawing) {
        isDrawing = allowDrawing;
    }

    public void setDebugText(String debugText) {
        this.debugText = debugText;
    }

    //-------------------
    // View 生命周期
    //-------------------

    public void onDraw(Canvas canvas) {
        // Up to three lines at x 20, spaced 30 pixels apart from y 50, in green 24-pixel text. The
        // bounds are the view's position within its parent.
        if (isDrawing && !TextUtils.isEmpty(debugText)) {
            paint.setTextSize(24);
            paint.setColor(Color.GREEN);

            String text;

            text = debugText + ", focus: " + target.isFocused();
            canvas.drawText(text, 20, 50, paint);

            text = "pos(" + target.getLeft() + ", " + target.getTop() + ", " + target.getRight() + ", " + target.getBottom() + ")";
            canvas.drawText(text, 20, 80, paint);

            // 类型
            if (target instanceof UTrickFocusHelper) {
                text = "isTrickFocus(): " + ((UTrickFocusHelper)target).isTrickFocused();
                canvas.drawText(text, 20, 110, paint);
            }
        }
    }
}
