/*
 * Maps drawing slot i to a child index so the focused child draws last and the children after it
 * move up one slot. With four children and child 1 focused, slots 0 to 3 draw 0, 2, 3, 1.
 */
package com.sky.shadowui.focus;

import android.view.ViewGroup;

/**
 * 方法模式的 Helper 类
 */
public class DrawingUtils {

    public static int getChildDrawingOrder(ViewGroup parent, int childCount, int i) {
        if (parent.getFocusedChild() != null) {

            int focusedIndex = parent.indexOfChild(parent.getFocusedChild());
            if (i < focusedIndex) {

                // 没有改变

            } else if (i >= focusedIndex && i < childCount - 1) {

                // focused->last 向前移位
                i += 1;

            } else {

                // last index 作为获焦控件绘制位置
                i = focusedIndex;
            }
        }

        return i;
    }
}
