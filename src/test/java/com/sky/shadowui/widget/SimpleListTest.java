package com.sky.shadowui.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static com.sky.shadowui.widget.FocusLookTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * USimpleHorizontalListView and USimpleListView filled by an adapter and driven by D-pad keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleListTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private UFrameLayout item() {
        UFrameLayout item = new UFrameLayout(activity);
        item.setLayoutParams(new ViewGroup.MarginLayoutParams(100, 100));
        return item;
    }

    /** Gives the list count items that item makes, and records its clicks in events. */
    private USimpleHorizontalListView fill(USimpleHorizontalListView list, int count, Supplier<View> item) {
        list.setAdapter(new USimpleHorizontalListView.Adapter<View>() {
            @Override
            public View getView(ViewGroup parent, int position) {
                return item.get();
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        list.setOnItemClickListener((parent, position) -> events.add("click " + position));
        return list;
    }

    /** The same for a vertical list, whose Adapter is a type of its own. */
    private USimpleListView fill(USimpleListView list, int count, Supplier<View> item) {
        list.setAdapter(new USimpleListView.Adapter<View>() {
            @Override
            public View getView(ViewGroup parent, int position) {
                return item.get();
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        list.setOnItemClickListener((parent, position) -> events.add("click " + position));
        return list;
    }

    @Test
    public void horizontalList() {
        USimpleHorizontalListView list = fill(new USimpleHorizontalListView(activity), 4, this::item);
        list.setOnItemFocusChangedListener((parent, position, focus) -> events.add(position + (focus ? "+" : "-")));
        drive(list, true, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Test
    public void verticalList() {
        USimpleListView list = fill(new USimpleListView(activity), 4, this::item);
        list.setOnItemFocusChangedListener((parent, position, focus) -> events.add(position + (focus ? "+" : "-")));
        drive(list, false, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * Four 100 px items in a list 250 px long: moving to an item whose neighbour is cut off
     * scrolls first and marks the item when the scroll ends; the last item is reached without a
     * scroll; past it and across the list the key is left to the parent.
     */
    private void drive(ViewGroup list, boolean horizontal, int next, int previous, int across) {
        View other = new View(activity);
        other.setFocusable(true);
        LinearLayout host = new LinearLayout(activity);
        host.addView(other, 10, 10);
        host.addView(list, horizontal ? 250 : 100, horizontal ? 100 : 250);
        activity.setContentView(host);
        idle();
        events.clear();
        list.requestFocus();
        idle();

        assertTrue(press(list, next));
        assertTrue(press(list, next));
        assertTrue(press(list, next));
        assertFalse(press(list, next));
        assertFalse(press(list, across));
        assertTrue(press(list, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(press(list, previous));
        assertEquals("[0+, 0-, 1+, 1-, 2+, 2-, 3+, click 3, 3-, 2+]", events.toString());
        View first = list.getChildAt(0);
        assertEquals(-100, horizontal ? first.getLeft() : first.getTop());
        for (int i = 0; i < 4; i++) {
            View child = list.getChildAt(i);
            assertEquals(i == 2, ((UTrickFocusHelper) child).isTrickFocused());
            assertEquals(i == 2, child.isSelected());
            assertFalse(child.isFocused());
        }

        // a relayout keeps the selected item in view
        list.getChildAt(2).requestLayout();
        idle();
        assertTrue(inView(list, list.getChildAt(2), horizontal));

        // leaving the list clears the mark but keeps the item selected
        other.requestFocus();
        assertFalse(((UTrickFocusHelper) list.getChildAt(2)).isTrickFocused());
        assertTrue(list.getChildAt(2).isSelected());
    }

    /**
     * Lists lay out without items, and with items whose layout params are plain ones, as an
     * inflater with the list as parent gives them.
     */
    @Test
    public void listsLayOutEmptyAndPlainItems() {
        USimpleHorizontalListView horizontal = new USimpleHorizontalListView(activity);
        USimpleListView vertical = new USimpleListView(activity);
        LinearLayout host = new LinearLayout(activity);
        host.addView(horizontal, 250, 100);
        host.addView(vertical, 100, 250);
        activity.setContentView(host);
        idle();

        fill(horizontal, 2, this::plainItem);
        fill(vertical, 2, this::plainItem);
        idle();
        assertEquals(100, horizontal.getChildAt(1).getLeft());
        assertEquals(100, vertical.getChildAt(1).getTop());
    }

    private View plainItem() {
        View item = new View(activity);
        item.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        return item;
    }

    @Test
    public void horizontalLongPress() {
        USimpleHorizontalListView list = fill(new USimpleHorizontalListView(activity), 8, this::item);
        longPress(list, true, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT);
    }

    @Test
    public void verticalLongPress() {
        USimpleListView list = fill(new USimpleListView(activity), 8, this::item);
        longPress(list, false, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP);
    }

    /**
     * Eight 100 px items in a list 250 px long: holding a key flings the items toward that end;
     * releasing it during the fling snaps to an item, which is the one marked and clicked.
     */
    private void longPress(ViewGroup list, boolean horizontal, int next, int previous) {
        LinearLayout host = new LinearLayout(activity);
        host.addView(list, horizontal ? 250 : 100, horizontal ? 100 : 250);
        activity.setContentView(host);
        list.requestFocus();
        idle();

        hold(list, next);
        int moved = start(list.getChildAt(0), horizontal);
        assertTrue("fling went toward the end: " + moved, moved < -100);
        assertSnapped(list, horizontal);

        hold(list, previous);
        int back = start(list.getChildAt(0), horizontal);
        assertTrue("fling went back: " + back, back > moved);
        assertSnapped(list, horizontal);
    }

    /** Exactly one item is marked, it is in view, and a click reports it. */
    private void assertSnapped(ViewGroup list, boolean horizontal) {
        int marked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) {
                assertEquals(-1, marked);
                marked = i;
            }
        }
        assertTrue("an item is marked", marked >= 0);
        assertTrue(inView(list, list.getChildAt(marked), horizontal));
        events.clear();
        press(list, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[click " + marked + "]", events.toString());
    }

    private static int start(View child, boolean horizontal) {
        return horizontal ? child.getLeft() : child.getTop();
    }

    private static boolean inView(ViewGroup list, View child, boolean horizontal) {
        return horizontal ? child.getLeft() >= 0 && child.getRight() <= list.getWidth()
                : child.getTop() >= 0 && child.getBottom() <= list.getHeight();
    }

    /**
     * Holds a key until it repeats as a long press and releases it 20 ms into the fling, then lets
     * the scrolls run to their end.
     */
    private static void hold(ViewGroup list, int keyCode) {
        long down = SystemClock.uptimeMillis();
        list.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        list.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(down, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_DOWN, keyCode, 1), KeyEvent.FLAG_LONG_PRESS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        list.computeScroll();
        list.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
        idle();
        for (int i = 0; i < 5; i++) {
            list.computeScroll();
        }
    }

    /** Sends a key press and lets any scroll it starts run to its end. */
    private static boolean press(ViewGroup list, int keyCode) {
        boolean consumed = list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        list.computeScroll();
        list.computeScroll();
        return consumed;
    }
}
