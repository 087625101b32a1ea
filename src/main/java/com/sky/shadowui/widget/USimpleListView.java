/*
 * Lays out a fixed set of item views in one column and moves a selection through them with the
 * D-pad. setAdapter creates and adds every item view up front, measureVertical sizes the list from
 * those items, and layoutVertical stacks them from child 0's top, which serves as the scroll
 * offset. Up and down keys either move the selection at once or start an OverScroller run;
 * computeScroll applies that run to every child and, when it ends, hands the selection to
 * pendingFocusView. selectedPosition, pendingFocusView and scrollState are shared by the key
 * handlers, onLayout and computeScroll. Items never take real focus: their selected state and the
 * UTrickFocusHelper callbacks mark the chosen item.
 */
package com.sky.shadowui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import com.sky.clientcommon.CommonUtils;
import com.sky.clientcommon.MLog;
import com.sky.shadowui.R;

/**
 * 模拟ListView,只支持设置固定大小的item
 */
public class USimpleListView extends ViewGroup {

    private final static String TAG = USimpleListView.class.getSimpleName();
    /**
     * Means no selection; it is checked before selectedPosition is used, though this class only
     * ever assigns it to local variables.
     */
    public static final int NO_POSITION = -1;
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * The empty default adapter, which setAdapter(null) restores, so adapter is never null.
     */
    private final SimpleAdapter simpleAdapter = new SimpleAdapter();
    private Adapter adapter = simpleAdapter;
    private int itemSpacing = 0;
    /**
     * When above zero, the list's height is fixed to this many leading items plus the gaps between
     * them; zero sizes the list to all items.
     */
    private int measuredOnMaxItemCount = 0;
    /**
     * True while setAdapter adds views, so onMeasure, onLayout and dispatchDraw skip their work
     * until the whole batch is in.
     */
    private boolean layoutRequestEaten = false;
    private int spindleDistance = 0;
    /**
     * Index of the selected child; it starts at 0 and setAdapter resets it to 0.
     */
    private int selectedPosition = 0;
    /**
     * Child that should take the selection once the running scroll ends; computeScroll applies and
     * clears it, and any direct selection change clears it too.
     */
    private View pendingFocusView = null;
    /**
     * Extra pixels past each edge that drawChild lets an item crossing the top or bottom edge draw
     * into.
     */
    private int extraClipLeft = 0;
    private int extraClipTop = 0;
    private int extraClipRight = 0;
    private int extraClipBottom = 0;
    private String debugText = "";
    private OverScroller overScroller = null;
    /**
     * IDLE, or SETTLING while overScroller runs; the key handlers use it to tell an animated
     * scroll from a resting list.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * Given to overScroller, so its startScroll runs ease in and out.
     */
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    private OnItemClickListener onItemClickListener = null;
    private OnItemFocusChangedListener onItemFocusChangedListener = null;

    /**
     * Without attributes the defaults stay: no spacing, no extra clip, and a height taken from all
     * items.
     */
    public USimpleListView(Context context) {
        super(context);
        initUI();
    }

    public USimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        initUI();
    }

    public USimpleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        initUI();
    }

    private void initUI() {
        // The list itself takes focus; setAdapter makes each item unfocusable, so focus changes
        // arrive here and are mirrored on the children.
        setFocusable(true);
        // Items may draw outside the list, and drawChild applies its own clip using the extraClip
        // values.
        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        overScroller = new OverScroller(getContext(), accelerateDecelerateInterpolator);
    }

    private void initAttrs(AttributeSet attrs) {
        // Every dimension defaults to 0 when its attribute is absent.
        TypedArray arr = getContext().obtainStyledAttributes(attrs,
                R.styleable.USimpleListView);
        debugText = arr.getString(R.styleable.USimpleListView_debugText);
        itemSpacing = arr.getDimensionPixelSize(R.styleable.USimpleListView_itemSpacing, 0);
        extraClipLeft = arr.getDimensionPixelSize(R.styleable.USimpleListView_extraClipLeft, 0);
        extraClipTop = arr.getDimensionPixelSize(R.styleable.USimpleListView_extraClipTop, 0);
        extraClipRight = arr.getDimensionPixelSize(R.styleable.USimpleListView_extraClipRight, 0);
        extraClipBottom = arr.getDimensionPixelSize(R.styleable.USimpleListView_extraClipBottom, 0);
        // Read with getInt, so it is an item count rather than a size.
        measuredOnMaxItemCount = arr.getInt(R.styleable.USimpleListView_measuredOnItemMaxCount, 0);
        arr.recycle();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener onItemFocusChangedListener) {
        this.onItemFocusChangedListener = onItemFocusChangedListener;
    }

    /**
     * 设置选中的item
     */
    public void setItemSelected(int position) {
        // The position must index an existing child, so with no children every value throws. The
        // old item gets its lost-focus callback before the new one gains, and no scroll starts, so
        // the chosen item may stay off screen.
        if (position < 0 || position > getChildCount() - 1) {
            throw new IllegalArgumentException(
                    "Out of index. position: " + position
                            + ", childCount: " + getChildCount());
        }

        // Skipped when nothing is selected, so no callback goes to a missing index.
        if (NO_POSITION != selectedPosition) {
            onChildFocusChanged(getChildAt(selectedPosition), false);
        }

        onChildFocusChanged(getChildAt(position), true);
        selectedPosition = position;
        // A direct choice overrides any selection still waiting for a scroll to end.
        pendingFocusView = null;
    }

    public void setAdapter(Adapter adapter) {
        // Null clears the items and restores the empty default adapter; selectedPosition is left
        // as it was.
        if (null == adapter) {
            this.adapter = simpleAdapter;
            removeAllViews();
            return;
        }

        // The same instance is ignored, so a repeat call does not rebuild the views.
        if (this.adapter == adapter) {
            return;
        }

        this.adapter = adapter;
        // Layout and drawing are held off while views are added one by one, and the single
        // requestLayout at the end then covers all of them.
        eatRequestLayout(true);
        removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View view = adapter.getView(this, i);
            // A null item throws and stops the loop, leaving the views added so far in the list.
            if (view == null) {
                throw new NullPointerException("getView() return null. position: " + i);
            }
            // Items never take focus themselves; the list keeps it and marks the chosen item
            // through selection.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            addView(view);
        }
        selectedPosition = 0;
        pendingFocusView = null;
        eatRequestLayout(false);
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // With no items there is nothing to mark, and an index past the end falls back to the
        // first item.
        if (getChildCount() == 0) return;
        if (selectedPosition > getChildCount() - 1) {
            selectedPosition = 0;
        }
        View focusChild = getChildAt(selectedPosition);
        // On gain the selected item is marked and every other marked item cleared; on loss it gets
        // a lost-focus callback but stays selected, so it still shows as the chosen item.
        fixedOnChildFocusChanged(focusChild, gainFocus, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipped while setAdapter adds views; the requestLayout at its end measures again.
        if (layoutRequestEaten) {
            return;
        }
        measureVertical(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured against the list's own specs with no space used, then the width
        // comes from the widest item and the height from the item heights. Example with heights
        // 100, 120 and 80, spacing 10 and measuredOnMaxItemCount 2: the height is 100 + 120 + 10 =
        // 230, set exactly; with the count at 0 it is 300 + 2 × 10 = 320, fitted to the height
        // spec.
        int itemHeightSum = 0;
        int maxHeight = 0;
        int maxWidth = 0;
        int N = getChildCount();
        int maxItemHeightSum = 0;   //前measuredOnMaxItemCount高度的和
        for (int i = 0; i < N; i++) {
            View child = getChildAt(i);
            // The cast holds because checkLayoutParams makes addView turn other params into
            // MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // An item's height feeds the list's own height, so MATCH_PARENT is rejected.
            if (LayoutParams.MATCH_PARENT == lp.height) {
                throw new IllegalStateException(
                        "view LayoutParams.height not allow MATCH_PARENT position: " + i);
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            itemHeightSum += child.getMeasuredHeight();
            if (i < measuredOnMaxItemCount) {
                maxItemHeightSum += child.getMeasuredHeight();
            }
        }
        // If the count is larger than the number of items, only the present items are summed, but
        // the spacing still counts count − 1 gaps; heightMeasureSpec is not consulted here.
        if (measuredOnMaxItemCount > 0) {
            int totalHeight = maxItemHeightSum + itemSpacing * (measuredOnMaxItemCount - 1);
            int rezHeight = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
            setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, MeasureSpec.EXACTLY), rezHeight);
        } else {
            // Math.max keeps the gap count at zero for an empty list, which then asks for height
            // 0.
            int totalHeight = itemHeightSum + Math.max(0, getChildCount() - 1) * itemSpacing;
            int w = resolveSizeAndState(maxWidth, widthMeasureSpec, MeasureSpec.EXACTLY);
            int h = resolveSizeAndState(totalHeight, heightMeasureSpec, MeasureSpec.EXACTLY);
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // measureChildWithMargins needs margin params, so plain ones are turned into them.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Copies the width and height of plain params into margin params with zero margins.
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skipped while setAdapter adds views.
        if (layoutRequestEaten) {
            return;
        }
        // After placing the items, the focus marks are brought back in line with selectedPosition.
        layoutVertical(l, t, r, b);

        // Any item other than the selected one that still reports focus gets a lost-focus
        // callback, so at most the selected item looks focused.
        if (NO_POSITION != selectedPosition && selectedPosition < getChildCount()) {
            int N = getChildCount();
            for (int i = 0; i < N; i++) {
                View child = getChildAt(i);
                if (childHasFocus(child) && i != selectedPosition) {
                    onChildFocusChanged(child, false);
                }
            }

            View child = getChildAt(selectedPosition);
            // With the list focused, the selected item gains focus if it has not yet; without
            // focus it is left selected but unfocused, the same look onFocusChanged gives on loss.
            if (hasFocus()) {
                if (!childHasFocus(child)) {
                    onChildFocusChanged(child, true);
                }
            } else {
                fixedOnChildFocusChanged(child, false, true);
            }
        }
    }

    private void layoutVertical(int l, int t, int r, int b) {
        int itemHeightSum = 0;
        int N = getChildCount();
        // The scroll offset is child 0's top, which the scroller tracks, so a relayout keeps it.
        int scrollY = N > 0 ? getChildAt(0).getTop() : 0;
        for (int i = 0; i < N; i++) {
            // Each item's top is the sum of the earlier heights plus one spacing per earlier item,
            // shifted by scrollY. For example, heights 100 and 120 with spacing 10 put the third
            // item at 230 when unscrolled. Children start at x 0.
            int itemTop = scrollY + itemHeightSum + itemSpacing * i;
            View child = getChildAt(i);
            // Children sit at x 0 at their measured width; l, r and the margins are not applied.
            child.layout(0,
                    itemTop,
                    child.getMeasuredWidth(),
                    itemTop + child.getMeasuredHeight());
            itemHeightSum += child.getMeasuredHeight();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no items every key goes to the default dispatch. Left and right are consumed but
        // reported unhandled, so the framework's focus search may still move focus out of the
        // list, as it may for up or down at either end.
        boolean handled = false;
        if (getChildCount() == 0) {
            handled = super.dispatchKeyEvent(event);
        } else {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                //禁用left right键
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                handled = handleKeyUp(event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                handled = handleKeyDown(event);
            } else if (CommonUtils.isKeyEventOk(event)) {
                handled = handleKeyCenter(event);
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    public boolean isLastChildVisible() {
        // True when the last item's top lies above the list's bottom edge; an item scrolled wholly
        // above the top also counts.
        boolean rez = false;
        if (getChildCount() > 0) {
            View child = getChildAt(getChildCount() - 1);
            MLog.d(TAG, "child.getTop: " + child.getTop()
                    + ", measureHeight: " + getMeasuredHeight());
            if (child.getTop() < getMeasuredHeight()) {
                rez = true;
            }
        }
        return rez;
    }

    private boolean handleKeyCenter(KeyEvent event) {
        // The click fires on each down event, auto-repeats included, and the up event is consumed
        // with no call.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (null != onItemClickListener && NO_POSITION != selectedPosition) {
                onItemClickListener.onItemClick(this, selectedPosition);
            }
        }
        return true;
    }

    private boolean handleKeyUp(KeyEvent event) {
        boolean rez = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //长按fling效果
            if (event.isLongPress()) {
                View child = getChildAt(0);
                final int lastChildTop = getChildAt(getChildCount() - 1).getTop();
                final int topChildTop = child.getTop();
                // The fling only starts when the first and last items' tops are more than a list
                // height apart. For example, tops of -500 and 300 with a height of 400 give 400,
                // so child 0's top may move anywhere from -400 up to 0.
                int minY = lastChildTop - topChildTop - getMeasuredHeight();
                int maxY = 0;
                if (minY > 0) {
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.fling(
                            0,
                            topChildTop,
                            0,
                            ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity(),
                            0,
                            0,
                            -minY,
                            maxY);
                    MLog.d(TAG, "fling");
                    rez = true;
                    return rez;
                }
            }

            // An up key during a run still moving items upward stops it and selects the
            // highest-index item whose bottom is above the list's bottom edge; if none qualifies
            // the selection stays. The children stay where they are, because computeScroll applies
            // offsets only while the scroller reports running.
            if (isOnScrolling() && isOnScrollingTop()) {
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    if (getChildAt(i).getBottom() < getMeasuredHeight()) {
                        selectedPosition = i;
                        break;
                    }
                }
                fixedOnChildFocusChanged(getChildAt(selectedPosition), true, true);
                overScroller.abortAnimation();
                pendingFocusView = null;
                return true;
            }

            // Moving up from the first item returns false, leaving the key unhandled.
            int nextPosition = selectedPosition - 1;
            if (nextPosition < 0) return rez;

            // The scroll is judged by the item two above the current one, or by the target when it
            // is the first item, so one more item stays visible above the new selection.
            int scrollDistanceY = 0;
            int overNext = nextPosition - 1;
            if(overNext >= 0) {
                View overNextChild = getChildAt(overNext);
                scrollDistanceY = overNextChild.getTop();
                MLog.d(TAG, "overNextChild.getTop(): " + overNextChild.getTop() + ", overNext: " + overNext);
            } else {
                View nextChild = getChildAt(nextPosition);
                scrollDistanceY = nextChild.getTop();
                MLog.d(TAG, "nextChild.getTop(): " + nextChild.getTop() + ", nextPosition: " + nextPosition);
            }
            if (scrollDistanceY < 0) {//再上一个item距离滚动超过一屏就滚动
                // A negative top means that item is cut off at the top, and the children move down
                // by exactly that amount, bringing its top to 0; for example, a top of -40 moves
                // child 0's top down by 40.
                View child = getChildAt(0);
                // The old item loses focus now, but the new one is only marked once computeScroll
                // sees the run end.
                onChildFocusChanged(getChildAt(selectedPosition), false);
                selectedPosition = nextPosition;
                pendingFocusView = getChildAt(nextPosition);
                scrollState = SCROLL_STATE_SETTLING;
                overScroller.startScroll(
                        0,
                        child.getTop(),
                        0,
                        Math.abs(scrollDistanceY)
                );
                // invalidate schedules a draw, which calls computeScroll and drives the run.
                invalidate();
                rez = true;
            } else if (nextPosition >= 0) {
                onChildFocusChanged(getChildAt(selectedPosition), false);
                onChildFocusChanged(getChildAt(nextPosition), true);
                selectedPosition = nextPosition;
                pendingFocusView = null;
                rez = true;
            }
        } else if (KeyEvent.ACTION_UP == event.getAction()) {
            // When a long press is released, the scroll snaps to the last item cut off at the top.
            // For example, a previous item of 100, spacing 10 and a top of -30 give a distance of
            // 140. The item gets focus when the scroll ends, in computeScroll. A key up never
            // carries the long-press flag, so the time the key was held tells a long press.
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout() && isOnScrolling()) {
                int nextPosition = NO_POSITION;
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    if (getChildAt(i).getTop() < 0) {
                        nextPosition = i;
                        break;
                    }
                }
                if (nextPosition != NO_POSITION) {
                    View child = getChildAt(nextPosition);
                    int scrollDistanceY = 0;
                    if (nextPosition > 0) {
                        scrollDistanceY = Math.abs(getChildAt(nextPosition - 1).getMeasuredHeight() + itemSpacing - child.getTop());
                    } else {
                        // For the first item the distance is just how far its top lies above 0.
                        scrollDistanceY = Math.abs(0 - child.getTop());
                    }

                    selectedPosition = nextPosition;
                    pendingFocusView = child;
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.startScroll(
                            0,
                            getChildAt(0).getTop(),
                            0,
                            scrollDistanceY
                    );
                    rez = true;
                } else {
                    // When no item's top is above the list, the first item is selected right away.
                    selectedPosition = 0;
                    pendingFocusView = null;
                    scrollState = SCROLL_STATE_IDLE;
                    onChildFocusChanged(getChildAt(selectedPosition), true);
                    rez = true;
                }
            }
        }
        return rez;
    }

    private boolean handleKeyDown(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //长按fling效果
            if (event.isLongPress()) {
                // Mirror of the up fling: a negative speed moves items upward until the last
                // item's bottom meets the list's bottom edge. For example, child 0 at 0, a last
                // bottom of 1000 and a height of 400 give 600, so child 0's top may fall to -600.
                View child = getChildAt(0);
                final int lastChildBottom = getChildAt(getChildCount() - 1).getBottom();
                final int topChildTop = child.getTop();
                int minY = lastChildBottom - topChildTop - getMeasuredHeight();
                int maxY = 0;
                if (minY > 0) {
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.fling(
                            0,
                            topChildTop,
                            0,
                            -ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity(),
                            0,
                            0,
                            -minY,
                            maxY);
                    MLog.d(TAG, "fling");
                    return true;
                }
            }

            // A down key during a run still moving items downward stops it in place and selects
            // the first item whose top is strictly below 0, so an item at exactly 0 is passed
            // over.
            if (isOnScrolling() && isOnScrollingBottom()) {
                final int N = getChildCount();
                for (int i = 0; i < N; i++) {
                    if (getChildAt(i).getTop() > 0) {
                        selectedPosition = i;
                        break;
                    }
                }
                fixedOnChildFocusChanged(getChildAt(selectedPosition), true, true);
                overScroller.abortAnimation();
                pendingFocusView = null;
                return true;
            }

            // Moving down from the last item returns false.
            int nextPosition = selectedPosition + 1;
            if (nextPosition > getChildCount() - 1) return false;

            // Judged by the item after the target, or by the target when it is last: a positive
            // value is how far its bottom passes the list's bottom edge, and the items move up by
            // that much. For example, a bottom of 460 in a 400-high list moves child 0's top up by
            // 60.
            int scrollY = 0;
            int overNext = nextPosition + 1;
            if(overNext <= getChildCount() - 1) {
                View overNextChild = getChildAt(overNext);
                scrollY = overNextChild.getBottom() - getMeasuredHeight();
                MLog.d(TAG, "overNextChild.getBottom(): " + overNextChild.getBottom() + ", overNext: " + overNext);
            } else {
                View nextChild = getChildAt(nextPosition);
                scrollY = nextChild.getBottom() - getMeasuredHeight();
                MLog.d(TAG, "nextChild.getBottom(): " + nextChild.getBottom() + ", nextPosition: " + nextPosition);
            }
            
            if (scrollY > 0) {  //下一个不在屏幕,就滚动
                View child = getChildAt(0);
                onChildFocusChanged(getChildAt(selectedPosition), false);
                selectedPosition = nextPosition;
                pendingFocusView = getChildAt(nextPosition);
                scrollState = SCROLL_STATE_SETTLING;
                overScroller.startScroll(
                        0,
                        child.getTop(),
                        0,
                        -Math.abs(scrollY)
                );
                invalidate();
                return true;
            } else if (nextPosition >= 0) {
                onChildFocusChanged(getChildAt(selectedPosition), false);
                onChildFocusChanged(getChildAt(nextPosition), true);
                selectedPosition = nextPosition;
                pendingFocusView = null;
                return true;
            }
        } else if (KeyEvent.ACTION_UP == event.getAction()) {
            // After a long press that left a run going, the first item whose bottom passes the
            // bottom edge becomes the target, and the items move up until the next item, or the
            // target when it is last, ends at that edge. For example, a next bottom of 520 in a
            // 400-high list moves child 0's top up by 120; the target is marked when the run ends.
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout() && isOnScrolling()) {
                int nextPosition = NO_POSITION;
                final int N = getChildCount();
                for (int i = 0; i < N; i++) {
                    if (getChildAt(i).getBottom() > getMeasuredHeight()) {
                        nextPosition = i;
                        break;
                    }
                }
                if (nextPosition != NO_POSITION) {
                    View child = getChildAt(nextPosition);
                    int scrollDistanceY = 0;
                    if (nextPosition < getChildCount() - 1) {
                        scrollDistanceY = Math.abs(getChildAt(nextPosition + 1).getBottom() - getMeasuredHeight());
                    } else {
                        scrollDistanceY = Math.abs(child.getBottom() - getMeasuredHeight());
                    }

                    selectedPosition = nextPosition;
                    pendingFocusView = child;
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.startScroll(
                            0,
                            getChildAt(0).getTop(),
                            0,
                            -scrollDistanceY
                    );
                } else {
                    // If every item already ends above the bottom edge, the last item is selected
                    // right away.
                    selectedPosition = getChildCount() - 1;
                    pendingFocusView = null;
                    scrollState = SCROLL_STATE_IDLE;
                    onChildFocusChanged(getChildAt(selectedPosition), true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void computeScroll() {
        if (getChildCount() == 0) return;
        // While the scroller runs, every child moves by the gap between its Y and child 0's top,
        // so child 0's top follows getCurrY; for example, a current Y of -150 with child 0 at -120
        // shifts all items by -30.
        if (overScroller.computeScrollOffset()) {
            offsetChildrenVertical(overScroller.getCurrY() - getChildAt(0).getTop());
            invalidate();
        } else {
            // computeScroll runs on every draw, so clearing pendingFocusView keeps the waiting
            // item from being marked more than once; it gains focus only if the list holds focus.
            scrollState = SCROLL_STATE_IDLE;
            if (null != pendingFocusView) {
                fixedOnChildFocusChanged(pendingFocusView, hasFocus(), true);
                pendingFocusView = null;
            }
        }
    }

    private void fixedOnChildFocusChanged(View focusView, boolean hasFocus, boolean isSelected) {
        // On gain, every other item that looks focused gets a lost-focus callback and every other
        // selected item is unselected, so only focusView stays marked. The final setSelected
        // overrides the state onChildFocusChanged set, so an item can stay selected while reported
        // unfocused.
        if (hasFocus) {
            final int N = getChildCount();
            for (int i = 0; i < N; i++) {
                View child = getChildAt(i);
                if (childHasFocus(child) && child != focusView) {
                    onChildFocusChanged(child, false);
                }
                if (child.isSelected() && child != focusView) {
                    child.setSelected(false);
                }
            }
        }
        onChildFocusChanged(focusView, hasFocus);
        focusView.setSelected(isSelected);
    }

    private boolean isOnScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    private boolean isOnScrollingTop() {
        // True when the scroller's final Y is below its current Y, so child 0's top and all items
        // are still moving upward.
        return overScroller.getFinalY() - overScroller.getCurrY() < 0;
    }

    private boolean isOnScrollingBottom() {
        // True when the items are still moving downward.
        return overScroller.getFinalY() - overScroller.getCurrY() > 0;
    }

    private void onChildFocusChanged(View child, boolean gainFocus) {
        // Marks or unmarks one item: a UTrickFocusHelper item gets the callback, every item's
        // selected state follows gainFocus, and the listener receives the item's index.
        if (child instanceof UTrickFocusHelper) {
            ((UTrickFocusHelper) child).onTrickFocusChanged(gainFocus);
        }
        if (hasFocus()) {
            child.setSelected(gainFocus);
        } else {
            child.setSelected(gainFocus);
        }

        if (null != onItemFocusChangedListener) {
            // indexOfChild gives -1 for a view that is not a child of this list.
            onItemFocusChangedListener.onItemFocusChanged(this, indexOfChild(child), gainFocus);
        }

        invalidate();
    }

    private boolean childHasFocus(View child) {
        // Items are unfocusable, so a UTrickFocusHelper item can also count as focused by
        // reporting it through isTrickFocused.
        if (child instanceof UTrickFocusHelper) {
            return child.hasFocus() || ((UTrickFocusHelper) child).isTrickFocused();
        } else {
            return child.hasFocus();
        }
    }

    private void offsetChildrenVertical(int dy) {
        // Moves every child by dy without a relayout; layoutVertical reads child 0's top, so a
        // later relayout keeps the offset.
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Nothing is drawn while setAdapter adds views.
        if (layoutRequestEaten) {
            return;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean rez = false;
        // Items wholly within the list's height draw without an extra clip, since clipChildren is
        // off. An item crossing the top or bottom edge is clipped to the list bounds grown by the
        // extraClip values, so it can spill that far past each edge.
        if (childHasFocus(child) && child.getTop() >= 0 && child.getBottom() <= getMeasuredHeight()) {
            rez = super.drawChild(canvas, child, drawingTime);
        } else if (child.getTop() >= 0 && child.getBottom() <= getMeasuredHeight()) {
            rez = super.drawChild(canvas, child, drawingTime);
        } else {
            int clipSave = canvas.save();
            canvas.clipRect(-extraClipLeft, -extraClipTop,
                    getMeasuredWidth() + extraClipRight,
                    getMeasuredHeight() + extraClipBottom);
            rez = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(clipSave);
        }
        return rez;
    }

    private void eatRequestLayout(boolean eaten) {
        // Sets the flag read by onMeasure, onLayout and dispatchDraw.
        layoutRequestEaten = eaten;
    }

    /**
     * getView must not return null. setAdapter throws on null.
     */
    public static abstract class Adapter<T extends View> {
        /**
         * setAdapter calls this once per position, in order from 0, and adds the returned view as
         * a child.
         */
        public abstract T getView(ViewGroup parent, int position);

        /**
         * Read on every pass of setAdapter's loop.
         */
        public abstract int getItemCount();
    }

    /**
     * Default empty adapter; with a count of 0, its getView is never reached.
     */
    public static class SimpleAdapter extends Adapter<SimpleView> {

        @Override
        public SimpleView getView(ViewGroup parent, int position) {
            return null;
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }

    /**
     * Only gives SimpleAdapter a concrete view type; it never reports trick focus and ignores
     * focus changes.
     */
    private static class SimpleView extends View implements UTrickFocusHelper {

        public SimpleView(Context context) {
            super(context);
        }

        @Override
        public boolean isTrickFocused() {
            return false;
        }

        @Override
        public void onTrickFocusChanged(boolean gainFocus) {

        }
    }

    public interface OnItemFocusChangedListener {
        /**
         * Called from onChildFocusChanged each time an item is marked or unmarked, with the item's
         * index.
         */
        void onItemFocusChanged(ViewGroup parent, int position, boolean hasFocus);
    }

    public interface OnItemClickListener {
        /**
         * Called on each down event of a key that CommonUtils.isKeyEventOk accepts, with
         * selectedPosition.
         */
        void onItemClick(ViewGroup parent, int position);
    }

}
