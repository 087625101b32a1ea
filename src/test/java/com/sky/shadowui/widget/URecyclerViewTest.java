/*
 * Builds a URecyclerView with a GridLayoutManager and an adapter that logs its bind callbacks into
 * events, together with the list's focus, click, long-click and scroll-end listeners. It then
 * drives the list with D-pad key events and compares the log. In each test, setUp must run after
 * count is set, because the adapter reads count and the attribute set, including delayBindEnable,
 * is fixed at construction. Layout, scrolling and delayed work only settle after idle advances the
 * main looper.
 */
package com.sky.shadowui.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sky.shadowui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.sky.shadowui.widget.FocusLookTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * URecyclerView as a TV grid: 9 items of 100x80 in 3 columns, 20 px apart, in a list 250 px
 * high, so the third row is cut off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class URecyclerViewTest {
    /**
     * Shared log of adapter and listener callbacks in call order; tests clear it before the part
     * they check.
     */
    private final List<String> events = new ArrayList<>();
    private URecyclerView list;
    /**
     * Item count the adapter reports; tests that need more than three rows set it to 30 before
     * calling setUp.
     */
    private int count = 9;

    private class Adapter extends URecyclerView.UAdapter<URecyclerView.SimpleViewHolder> {
        @Override
        public URecyclerView.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UFrameLayout item = new UFrameLayout(parent.getContext());
            // Fixes each item at 100x80, the size from which the positions asserted below are
            // derived.
            item.setLayoutParams(new RecyclerView.LayoutParams(100, 80));
            return new URecyclerView.SimpleViewHolder(item);
        }

        @Override
        public void onPrepareBindViewHolder(URecyclerView.SimpleViewHolder holder, int position) {
            // Logs the immediate part of binding; with delayBindEnable false, the grid test sees
            // only these entries and no delay entries.
            events.add("bind " + position);
        }

        @Override
        public void onDelayBindViewHolder(URecyclerView.SimpleViewHolder holder, int position) {
            events.add("delay " + position);
        }

        @Override
        public void onUnBindDelayViewHolder(URecyclerView.SimpleViewHolder holder) {
            // Logs the adapter position of the holder whose delayed binding is undone.
            events.add("unbind " + holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private void setUp(String delayBindEnable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Spacing of 20 px in both directions, given in pixels so the asserted numbers do not
        // depend on density.
        list = new URecyclerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.itemHorizontalSpacing, "20px")
                .addAttribute(R.attr.itemVerticalSpacing, "20px")
                .addAttribute(R.attr.delayBindEnable, delayBindEnable)
                .build());
        // Three columns: positions 0 to 2 form row 0, 3 to 5 form row 1, and so on.
        list.setLayoutManager(new GridLayoutManager(activity, 3));
        list.setAdapter(new Adapter());
        list.setItemFocusChangedListener((parent, view, position) -> events.add("focus " + position));
        list.setItemClickListener((parent, view, position) -> events.add("click " + position));
        list.setOnScrollEndListener(new URecyclerView.OnScrollEndListener() {
            @Override
            public void onScrollToTop(int keyCode) {
                events.add("top " + keyCode);
            }

            @Override
            public void onScrollToBottom(int keyCode) {
                events.add("bottom " + keyCode);
            }
        });
        LinearLayout host = new LinearLayout(activity);
        // A width of 400 fits three 100 px columns with their spacing; a height of 250 shows rows
        // at 10 to 90 and 110 to 190 and cuts the third row, 210 to 290.
        host.addView(list, 400, 250);
        activity.setContentView(host);
        idle();
    }

    private boolean press(int keyCode) {
        // Returns only whether the down event was consumed; the up is sent so the key is not left
        // held.
        boolean consumed = list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        return consumed;
    }

    @Test
    public void gridMovesWithKeysAndCallsBack() {
        setUp("false");
        // half the spacing on each side of every item
        View first = list.getChildAt(0);
        assertEquals(10, first.getTop());
        assertEquals(20, list.getChildAt(3).getTop() - first.getBottom());
        assertEquals(10, list.getLayoutManager().getLeftDecorationWidth(first));
        assertEquals("[bind 0, bind 1, bind 2, bind 3, bind 4, bind 5, bind 6, bind 7, bind 8]",
                events.toString());
        events.clear();

        // Focus lands on position 0 and is logged as "focus 0".
        list.requestFocus();
        idle();
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        // the cut-off last row scrolls in: its bottom lands 10 px (half the spacing) above the end
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        View selected = list.findViewByPosition(7);
        // Row 2 moves up by 50, from 210–290 to 160–240, so its bottom sits at 250 - 10 = 240.
        assertEquals(240, selected.getBottom());
        assertEquals(7, list.getSelectedPosition());
        // There is no row below 7, so the key is not consumed and onScrollToBottom is called with
        // keyCode 20, KEYCODE_DPAD_DOWN.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[focus 0, focus 1, focus 4, focus 7, bottom 20, click 7]", events.toString());

        for (int i = 0; i < 9; i++) {
            View item = list.findViewByPosition(i);
            // Only position 7 carries the trick-focus mark and the selected state.
            assertEquals(i == 7, ((UTrickFocusHelper) item).isTrickFocused());
            assertEquals(i == 7, item.isSelected());
        }

        // with a long-click listener a click waits whether a long press follows, which replaces it
        list.setItemLongClickListener((parent, view, position) -> events.add("long " + position));
        events.clear();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Holding the center key for 300 ms without a long-press event logs nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(events.isEmpty());
        // This repeat, flagged as a long press, logs "long 7"; the press that follows logs "click
        // 7".
        list.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 1), KeyEvent.FLAG_LONG_PRESS));
        idle();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[long 7, click 7]", events.toString());
    }

    /**
     * Keys pressed while the list still scrolls start a flight; items that come in meanwhile are
     * only prepared, and get their delayed part once the flight has landed, before the item it
     * landed on is selected.
     */
    @Test
    public void delayedBindingWaitsForTheFlightToEnd() {
        // Thirty items make ten rows, enough room for a flight of three rows down.
        count = 30;
        setUp("true");
        list.requestFocus();
        idle();
        events.clear();
        // The downs are sent without idling between them, so they arrive while the scroll is still
        // running and start the flight.
        for (int i = 0; i < 3; i++) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertTrue(list.isFlying());
        idle();
        assertFalse(list.isFlying());
        // Three rows down from position 0 go 0 to 3 to 6 to 9.
        assertEquals(9, list.getSelectedPosition());
        // binding the held-back items keeps the focus look of the one the flight landed on
        assertTrue(((UTrickFocusHelper) list.findViewByPosition(9)).isTrickFocused());
        // Index of the landing focus event. The loop checks positions 9 to 14, rows 3 and 4: each
        // bind must come no later than bind 14, and each delayed bind must come after it and
        // before focus 9.
        int landed = events.indexOf("focus 9");
        int lastIn = events.indexOf("bind 14");
        for (int position = 9; position < 15; position++) {
            int bind = events.indexOf("bind " + position);
            assertTrue(events.toString(), bind >= 0 && bind <= lastIn);
            int delay = events.indexOf("delay " + position);
            assertTrue(events.toString(), delay > lastIn && delay < landed);
        }
    }

    /**
     * With the virtual left key, left on the first column of the top row on screen wraps to the
     * last column of the row above, which scrolls in first.
     */
    @Test
    public void leftWrapsToTheRowAboveTheScreen() {
        count = 30;
        setUp("false");
        // Turns on the virtual left key, whose wrap this test checks.
        list.setSupporExtraKey(true, false);
        list.requestFocus();
        idle();
        // Four downs reach position 12 and two ups return to 6, leaving row 6 to 8 at the top of
        // the screen.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_UP}) {
            press(key);
        }
        assertEquals(6, list.getSelectedPosition());
        assertEquals(6, list.findFirstCompletelyVisibleItemPosition());

        // Position 6 is in the first column, so left wraps to 5, the last column of row 3 to 5;
        // that row scrolls in, so position 3 becomes the first fully visible item.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(5, list.getSelectedPosition());
        assertEquals(3, list.findFirstCompletelyVisibleItemPosition());
        assertTrue(list.findViewByPosition(5).isSelected());
    }

    /** Before the first layout the list has no children: no position, and no endless search. */
    @Test
    public void noCompletelyVisibleItemWithoutChildren() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built without attributes, never attached and never laid out, so the list has no
        // children.
        list = new URecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 3));
        // Starts at 0, so the -1 asserted below must come from the call itself.
        int[] found = {0};
        Thread search = new Thread(() -> found[0] = list.findFirstCompletelyVisibleItemPosition());
        // A daemon thread does not keep the JVM running if the search never returns.
        search.setDaemon(true);
        search.start();
        // Waits at most five seconds; a search still alive after that fails the test.
        search.join(5000);
        assertFalse(search.isAlive());
        assertEquals(-1, found[0]);
    }
}
