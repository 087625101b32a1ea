package com.sky.shadowui.focus;

import android.view.View;
import android.view.ViewGroup;

public class DrawingHelper {

    private ViewGroup target = null;

    public DrawingHelper(ViewGroup view) {
        target = view;
    }

    /**
     * 确定 ViewGroup 的 child 的绘制顺序: 主要是将获焦控件显示在最前端
     * @param childCount ViewGroup 的子类数量
     * @param i 正在请求 Drawing 的子类的 index
     * @return 绘制目标的 index
     */
    public int getChildDrawingOrder(int childCount, int i) {
        // Only a direct child that is itself focused counts. A child whose descendant holds focus
        // is not found, and the order is left unchanged.
        View focusedChild = findFocusedChild();
        if (focusedChild != null) {

            int focusedIndex = target.indexOfChild(focusedChild);
            // Moves the focused child to the last drawing slot, so it is drawn on top. With
            // childCount 4 and focusedIndex 1, i = 0,1,2,3 maps to 0,2,3,1.
            if (i < focusedIndex) {

                // 没有改变

            } else if (i >= focusedIndex && i < childCount - 1) {

                // focused 位置到 last 子类向前移位
                i += 1;

            } else {

                // last index 作为获焦控件绘制位置
                i = focusedIndex;
            }
        }

        return i;
    }

    /**
     * 获取 focuse 子 view，如果没有则返回 null
     *
     * @return 获焦的 child view
     */
    public View findFocusedChild() {
        View view = null;
        int childCount = target.getChildCount();
        for (int i=0; i<childCount; ++i) {
            view = target.getChildAt(i);
            if (view.isFocused()) {
                return view;
            }
        }

        return null;
    }
}
