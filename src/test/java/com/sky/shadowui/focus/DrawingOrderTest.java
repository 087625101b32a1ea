/*
 * Checks two ways of choosing the order in which a group's four children draw: DrawingUtils, which
 * is asked with the parent, and a DrawingHelper built around that parent. Each answer is read as a
 * four-digit string in which the digit at slot i is the index of the child drawn i-th. Both must
 * move the focused child to the end and keep the others in order, but they differ when focus sits
 * inside a nested group.
 */
package com.sky.shadowui.focus;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.sky.shadowui.widget.ClipLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The focused child of a group is drawn last, so its zoom and shadow cover its neighbours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawingOrderTest {

    @Test
    public void focusedChildIsDrawnLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipLinearLayout parent = new ClipLinearLayout(activity);
        FrameLayout group = new FrameLayout(activity);
        // The parent's children become a focusable view at 0, this FrameLayout holding inner at 1,
        // and focusable views at 2 and 3, so focus on inner lies inside child 1 while child 1 is
        // not focused itself.
        View inner = focusable(new View(activity));
        group.addView(inner);
        parent.addView(focusable(new View(activity)));
        parent.addView(group);
        parent.addView(focusable(new View(activity)));
        parent.addView(focusable(new View(activity)));
        activity.setContentView(parent);
        DrawingHelper helper = new DrawingHelper(parent);

        // With child 2 focused, slots 0 to 2 take children 0, 1 and 3 in order and slot 3 takes
        // child 2, giving "0132".
        parent.getChildAt(2).requestFocus();
        assertEquals("0132", helperOrder(helper));
        assertEquals("0132", utilsOrder(parent));

        // focus inside child 1: DrawingUtils follows the child holding it, DrawingHelper only a
        // child that is focused itself
        inner.requestFocus();
        assertEquals("0231", utilsOrder(parent));
        assertEquals("0123", helperOrder(helper));
    }

    /**
     * A plain View is not focusable by default, so without this requestFocus would not move focus
     * to it.
     */
    private static View focusable(View view) {
        view.setFocusable(true);
        return view;
    }

    private static String utilsOrder(ClipLinearLayout parent) {
        StringBuilder order = new StringBuilder();
        // Four slots, matching the child count of 4 passed as the second argument.
        for (int i = 0; i < 4; i++) {
            order.append(DrawingUtils.getChildDrawingOrder(parent, 4, i));
        }
        return order.toString();
    }

    private static String helperOrder(DrawingHelper helper) {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            order.append(helper.getChildDrawingOrder(4, i));
        }
        return order.toString();
    }
}
