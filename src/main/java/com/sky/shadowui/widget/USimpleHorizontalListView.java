/*
 * Shows adapter-made item views in one horizontal row and keeps a single selected item that the
 * D-pad moves. The row itself holds the real focus, and the selected item is drawn as focused
 * through its selected state and the UTrickFocusHelper callbacks. setAdapter creates every item
 * view at once; measuring sums their widths plus spacing, and layout places them left to right
 * from x 0. Scrolling never uses scrollX: an OverScroller tracks the left edge of child 0,
 * computeScroll shifts all children to match it each frame, then hands the focus look to
 * pendingFocusView when it stops. A relayout puts children back at their unscrolled places, and
 * onLayout may then shift them so the selected one is visible again.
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
 * 横向的列表, 功能简单, 使用方便, 如果有多画面选项的需求, 系统的{@link android.support.v7.widget.RecyclerView}更更乎合
 */
public class USimpleHorizontalListView extends ViewGroup {

    private static final String TAG = USimpleHorizontalListView.class.getSimpleName();
    public static final int NO_POSITION = -1;
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_DOWN = 3;
    //滚动状态
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    /**
     * The default adapter has no items; setAdapter(null) switches back to it.
     */
    private final SimpleAdapter simpleAdapter = new SimpleAdapter();
    private Adapter adapter = simpleAdapter;
    private int itemSpacing = 0;
    private int measuredOnMaxItemCount = 0;//在item最大数量时才计算, 否则计算所有child的宽度
    /**
     * While true, onMeasure, onLayout and dispatchDraw return at once; setAdapter sets it around
     * adding its children.
     */
    private boolean layoutRequestEaten = false;
    private int spindleDistance = 0;
    /**
     * 当前处于选中的第几个child
     */
    private int selectedPosition = 0;
    /**
     * Child that gets the focus look in computeScroll once the running scroll ends; null when the
     * focus look was already moved directly.
     */
    private View pendingFocusView = null;
    //绘制出界时额外的裁剪范围
    private int extraClipLeft = 0;
    private int extraClipTop = 0;
    private int extraClipRight = 0;
    private int extraClipBottom = 0;
    private String debugText = "";
    private OverScroller overScroller = null;
    /**
     * Leaves IDLE when a fling or step scroll starts and returns to it in computeScroll once the
     * scroller is finished, or when a key-up snap finds nothing to move.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private OnItemClickListener onItemClickListener = null;
    private OnItemFocusChangedListener onItemFocusChangedListener = null;

    public USimpleHorizontalListView(Context context) {
        super(context);
        initUI();
    }

    public USimpleHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        initUI();
    }

    public USimpleHorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
        initUI();
    }

    /**
     * Makes the list itself focusable so it takes key events, and turns off child and padding
     * clipping so children may draw past their bounds; drawChild clips partly visible children
     * itself. The interpolator shapes the startScroll steps.
     */
    private void initUI() {
        setFocusable(true);
        setClipChildren(false);
        setClipToPadding(false);
        setChildrenDrawingOrderEnabled(true);
        overScroller = new OverScroller(getContext(), accelerateDecelerateInterpolator);
    }

    /**
     * Reads the styleable attributes; every dimension and the item count default to 0, and
     * debugText is null when unset.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.USimpleHorizontalListView);
        debugText = arr.getString(R.styleable.USimpleHorizontalListView_debugText);
        itemSpacing = arr.getDimensionPixelSize(R.styleable.USimpleHorizontalListView_itemSpacing, 0);
        extraClipLeft = arr.getDimensionPixelSize(R.styleable.USimpleHorizontalListView_extraClipLeft, 0);
        extraClipTop = arr.getDimensionPixelSize(R.styleable.USimpleHorizontalListView_extraClipTop, 0);
        extraClipRight = arr.getDimensionPixelSize(R.styleable.USimpleHorizontalListView_extraClipRight, 0);
        extraClipBottom = arr.getDimensionPixelSize(R.styleable.USimpleHorizontalListView_extraClipBottom, 0);
        measuredOnMaxItemCount = arr.getInt(R.styleable.USimpleHorizontalListView_measuredOnItemMaxCount, 0);
        arr.recycle();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener onItemFocusChangedListener) {
        this.onItemFocusChangedListener = onItemFocusChangedListener;
    }

    /**
     * Moves the focus look straight from the old selection to position without scrolling; children
     * only shift to show it on a later layout pass, in onLayout. Throws for positions outside 0 to
     * childCount - 1, so it works only after setAdapter has added the views.
     */
    public void setItemSelected(int position) {
        if (position < 0 || position > getChildCount() - 1) {
            throw new IllegalArgumentException("Out of index. position: " + position + ", childCount: " + getChildCount());
        }
        if (NO_POSITION != selectedPosition) {
            onChildFocusChanged(getChildAt(selectedPosition), false);
        }

        onChildFocusChanged(getChildAt(position), true);
        selectedPosition = position;
        pendingFocusView = null;
    }

    /**
     * Builds a view for every position up front with no recycling, so the whole list lives as
     * children. Passing the adapter already set does nothing, so it cannot refresh changed data;
     * null goes back to the empty default adapter and removes the views without resetting the
     * selection.
     */
    public void setAdapter(Adapter adapter) {
        if (null == adapter) {
            this.adapter = simpleAdapter;
            removeAllViews();
        } else if (this.adapter != adapter) {
            this.adapter = adapter;
            eatRequestLayout(true);
            removeAllViews();
            for (int i = 0; i < adapter.getItemCount(); ++i) {
                View view = adapter.getView(this, i);
                if (null == view) {
                    throw new NullPointerException("getView() return null. position: " + i);
                }
                // Items never take real focus; the list keeps it and marks the selected item
                // through setSelected and the UTrickFocusHelper callback.
                view.setFocusable(false);
                view.setFocusableInTouchMode(false);
                addView(view);
            }
            selectedPosition = 0;
            pendingFocusView = null;

            // Layout is unblocked before requestLayout so the pass it schedules measures and lays
            // out all the new children together.
            eatRequestLayout(false);
            requestLayout();
        }
    }

    /**
     * Passes the gain or loss of the list's own focus to the selected child; a selection past the
     * end, left after items shrank, falls back to 0. On loss the child keeps its selected state,
     * see fixedOnChildFocusChanged.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (0 == getChildCount()) {
            return;
        }
        if (selectedPosition > getChildCount() - 1) {
            selectedPosition = 0;
        }
        View focusChild = getChildAt(selectedPosition);
        fixedOnChildFocusChanged(focusChild, gainFocus, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutRequestEaten) return;
        measureHorizontal(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each child is measured against this view's own specs. With measuredOnMaxItemCount above 0
     * the width is exactly the first that many items plus their gaps, whatever the parent allows:
     * 3 items of 100 px with 10 px spacing give 320, so later items start past the right edge, and
     * the gap count comes from measuredOnMaxItemCount even with fewer children. Otherwise all
     * widths and gaps are summed, 5 such items giving 540, then resolved against widthMeasureSpec.
     * The height is the tallest child resolved against heightMeasureSpec.
     */
    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredItemWidthSum = 0;
        int itemWidthSum = 0;
        int maxHeight = 0;
        int maxWidth = 0;
        View child;
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            child = getChildAt(i);
            // Width is the sum of the children, so a child cannot take its width from this view.
            // Layout params are always MarginLayoutParams, see checkLayoutParams.
            if (LayoutParams.MATCH_PARENT == ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).width) {
                throw new IllegalStateException("view LayoutParams.width not allow MATCH_PARENT position: " + i);
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            itemWidthSum += child.getMeasuredWidth();
            if (i < measuredOnMaxItemCount) {
                measuredItemWidthSum += child.getMeasuredWidth();
            }
        }
        if (measuredOnMaxItemCount > 0) {
            int rezWidth = MeasureSpec.makeMeasureSpec(measuredItemWidthSum +
                    itemSpacing * (measuredOnMaxItemCount - 1), MeasureSpec.EXACTLY);
            setMeasuredDimension(rezWidth, resolveSizeAndState(maxHeight, heightMeasureSpec, MeasureSpec.EXACTLY));
        } else {
            final int totalWidth = itemWidthSum + itemSpacing * Math.max(0, getChildCount() - 1);
            setMeasuredDimension(resolveSizeAndState(totalWidth, widthMeasureSpec, MeasureSpec.EXACTLY),
                    resolveSizeAndState(maxHeight, heightMeasureSpec, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // measureChildWithMargins needs margin params, so plain ones are turned into them.
        return p instanceof MarginLayoutParams;
    }

    /**
     * Copies width and height from plain params into margin params whose margins start at 0.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * After placing children from 0, makes the selected child the only one that looks focused:
     * others showing focus lose it, and the selected one gets the focus look if the list has
     * focus, or only the selected state if not. With no scroll running it then shifts the row so
     * the selected child is on screen.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutRequestEaten) return;
        layoutHorizontal(l, t, r, b);

        MLog.d(TAG, "selectedPosition: " + selectedPosition);
        if (NO_POSITION != selectedPosition && selectedPosition < getChildCount()) {
            for (int i = 0, N = getChildCount(); i < N; ++i) {
                View child = getChildAt(i);
                if (childHasFocus(child) && i != selectedPosition) {
                    onChildFocusChanged(child, false);
                }
            }
            View child = getChildAt(selectedPosition);
            if (hasFocus()) {
                if (!childHasFocus(child)) {
                    onChildFocusChanged(child, true);
                }
            } else {
                fixedOnChildFocusChanged(child, false, true);
            }

            if (overScroller.isFinished()) {
                // If the selected child starts left of the view, the row moves right by that
                // overhang plus the child's width unless it is the first, leaving room on its
                // left.
                if (child.getLeft() < 0) {
                    int dx = Math.abs(child.getLeft());
                    if (0 != selectedPosition) {
                        dx += child.getMeasuredWidth();
                    }
                    offsetChildrenHorizontal(dx);
                }
                // If it ends past the right edge, the row moves left by the overhang plus the
                // child's width unless it is the last. Example: in a 500 px view, a selected child
                // at 550..650 moves 250 px left to 300..400, leaving 100 px on its right.
                if (child.getRight() > getMeasuredWidth()) {
                    int dx = Math.abs(child.getRight() - getMeasuredWidth());
                    if (selectedPosition != getChildCount() - 1) {
                        dx += child.getMeasuredWidth();
                    }
                    offsetChildrenHorizontal(-dx);
                }
            }
        }
    }

    /**
     * Sets absolute positions from x 0 with itemSpacing between items and tops at 0, so any offset
     * from earlier scrolling is dropped on each layout; margins are not applied here.
     */
    private void layoutHorizontal(int l, int t, int r, int b) {
        View child;
        int itemWidthSum = 0;
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            final int itemLeft = itemWidthSum + itemSpacing * i;
            child = getChildAt(i);
            child.layout(itemLeft, 0, itemLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            itemWidthSum += child.getMeasuredWidth();
        }
    }

    /**
     * With no children, keys get default handling. Otherwise D-pad and OK keys go to the handlers
     * and their result is returned as is, so a key a handler declines, such as left on the first
     * item, is reported unconsumed to the caller without reaching super; other keys get default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (0 == getChildCount()) return super.dispatchKeyEvent(event);

        int keyCode = event.getKeyCode();
        boolean eatenIt;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            eatenIt = handleKeyLeft(event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            eatenIt = handleKeyRight(event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            eatenIt = handleKeyUp(event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            eatenIt = handleKeyDown(event);
        } else if (CommonUtils.isKeyEventOk(event)) {
            eatenIt = handleKeyCenter(event);
        } else {
            eatenIt = super.dispatchKeyEvent(event);
        }
        return eatenIt;
    }

    /**
     * Fires the click for the selected position on key down only, but consumes both down and up so
     * neither reaches other handlers.
     */
    private boolean handleKeyCenter(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (null != onItemClickListener && NO_POSITION != selectedPosition) {
                onItemClickListener.onItemClick(this, selectedPosition);
            }
        }
        return true;
    }

    /**
     * Up and down are reported unconsumed so vertical keys pass out of the list.
     */
    private boolean handleKeyUp(KeyEvent event) {
        return false;
    }

    private boolean handleKeyDown(KeyEvent event) {
        return false;
    }

    /**
     * On key down, a long press flings the row toward its start, a press during an opposite fling
     * stops it, and otherwise the selection steps one item left, scrolling only when the item
     * beyond the target is cut off at the left edge. On key up after a long press it snaps the row
     * so an item edge lines up, then selects that item.
     */
    private boolean handleKeyLeft(KeyEvent event) {
        boolean eaten = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // 长按时快速滚动
            if (event.isLongPress()) {
                final View child = getChildAt(0);
                final View lastChild = getChildAt(getChildCount() - 1);
                // Content width beyond the view: 8 items of 100 px with 10 px spacing span 870 px,
                // so a 500 px view gives 370 and child 0's left may range from -370 to 0.
                final int maxScrollRight = lastChild.getRight() - child.getLeft() - getMeasuredWidth();
                if (maxScrollRight > 0) {
                    scrollState = SCROLL_STATE_SETTLING;
                    // Flings the x of child 0 right at the maximum fling velocity, bounded to the
                    // range from -maxScrollRight to 0.
                    overScroller.fling(child.getLeft(), 0, ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity(), 0,
                            -maxScrollRight, 0, 0, 0);
                    MLog.d(TAG, "fling");
                    return true;
                }
            }
            // 如果向左边滚动时, 选择控件出界
            if (isOnScrolling() && isOnScrollingLeft()) {
                for (int i = getChildCount() - 1; i >= 0; --i) {
                    View p = getChildAt(i);
                    if (p.getRight() < getMeasuredWidth()) {
                        selectedPosition = i;
                        break;
                    }
                }
                fixedOnChildFocusChanged(getChildAt(selectedPosition), true, true);
                overScroller.abortAnimation();
                pendingFocusView = null;
                return true;
            }
            // 这里的nextPosition最小值为-1
            int nextPosition = selectedPosition - 1;
            if (nextPosition < 0) {
                return false;
            }
            // 这里的overNextPosition最小值为-1
            int overNextPosition = nextPosition - 1;
            final int scrollDistanceX;
            // Looks one item past the target so that item is revealed too; when the target is
            // child 0 there is none, so the target itself is checked.
            if (overNextPosition >= 0) {
                final View overNextChild = getChildAt(overNextPosition);
                scrollDistanceX = overNextChild.getLeft();
                MLog.d(TAG, "overNextChild.getLeft(): " + overNextChild.getLeft() + ", overNext: " + overNextPosition);
            } else {
                //到了0
                final View nextChild = getChildAt(nextPosition);
                scrollDistanceX = nextChild.getLeft();
                MLog.d(TAG, "nextChild.getLeft(): " + nextChild.getLeft() + ", nextPosition: " + nextPosition);
            }
            // A negative left means that item is cut off; the row scrolls right by the overhang so
            // it starts at x 0, e.g. a left of -60 shifts every child 60 px right. The index and
            // the old item's focus look change now, and the new item gets the focus look in
            // computeScroll when the scroll ends.
            if (scrollDistanceX < 0) {
                View child = getChildAt(0);
                onChildFocusChanged(getChildAt(selectedPosition), false);
                selectedPosition = nextPosition;
                pendingFocusView = getChildAt(nextPosition);
                scrollState = SCROLL_STATE_SETTLING;
                overScroller.startScroll(child.getLeft(), 0, Math.abs(scrollDistanceX), 0);
                invalidate();
                eaten = true;
            } else if (nextPosition >= 0) {
                onChildFocusChanged(getChildAt(selectedPosition), false);
                onChildFocusChanged(getChildAt(nextPosition), true);
                selectedPosition = nextPosition;
                pendingFocusView = null;
                eaten = true;
            }
        } else if (KeyEvent.ACTION_UP == event.getAction()) {
            // 恢复Child位置. A key up never carries the long-press flag, so the time the key was
            // held tells a long press.
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout() && isOnScrolling()) {
                int findPosition = NO_POSITION;
                for (int i = getChildCount() - 1; i >= 0; --i) {
                    View c = getChildAt(i);
                    if (c.getLeft() < 0) {
                        findPosition = i;
                        break;
                    }
                }
                if (findPosition != NO_POSITION) {
                    final View child = getChildAt(findPosition);
                    final int scrollDistanceX;
                    if (findPosition > 0) {
                        scrollDistanceX = Math.abs(getChildAt(findPosition - 1).getMeasuredWidth() +
                                itemSpacing - child.getLeft());
                    } else {
                        scrollDistanceX = Math.abs(0 - child.getLeft());
                    }
                    selectedPosition = findPosition;
                    pendingFocusView = child;
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.startScroll(getChildAt(0).getLeft(), 0, scrollDistanceX, 0);
                    return true;
                } else {
                    selectedPosition = 0;
                    pendingFocusView = null;
                    scrollState = SCROLL_STATE_IDLE;
                    onChildFocusChanged(getChildAt(selectedPosition), true);
                    return true;
                }
            }
        }
        return eaten;
    }

    /**
     * Mirrors handleKeyLeft toward the end of the row: a long press flings children left, a press
     * during a left-key fling stops it, a step scrolls when the item after the target passes the
     * right edge, and key up after a long press aligns an item's right edge with the view's right
     * edge.
     */
    private boolean handleKeyRight(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.isLongPress()) {
                final View child = getChildAt(0);
                final View lastChild = getChildAt(getChildCount() - 1);
                final int maxScrollLeft = lastChild.getRight() - child.getLeft() - getMeasuredWidth();
                if (maxScrollLeft > 0) {
                    scrollState = SCROLL_STATE_SETTLING;
                    // Negative velocity drives child 0's left toward -maxScrollLeft, which brings
                    // the last item to the right edge.
                    overScroller.fling(child.getLeft(), 0, -ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity(), 0,
                            -maxScrollLeft, 0, 0, 0);
                    MLog.d(TAG, "fling");
                    return true;
                }
            }
            // 如果被甩到右边出界且没有停止
            if (isOnScrolling() && isOnScrollingRight()) {
                final int N = getChildCount();
                View p;
                for (int i = 0; i < N; ++i) {
                    p = getChildAt(i);
                    if (p.getLeft() > 0) {
                        selectedPosition = i;
                        break;
                    }
                }
                fixedOnChildFocusChanged(getChildAt(selectedPosition), true, true);
                overScroller.abortAnimation();
                pendingFocusView = null;
                return true;
            }
            int nextPosition = selectedPosition + 1;
            if (nextPosition > getChildCount() - 1) {
                return false;
            }
            int overNextPosition = nextPosition + 1;
            final int scrollSubX;
            // Checks one item beyond the target so it also comes into view; when the target is the
            // last item, the target itself is checked.
            if (overNextPosition <= getChildCount() - 1) {
                final View overNextChild = getChildAt(overNextPosition);
                scrollSubX = overNextChild.getRight() - getMeasuredWidth();
                MLog.d(TAG, "overNextChild.getRight(): " + overNextChild.getRight() + ", overNext: " + overNextPosition);
            } else {
                final View nextChild = getChildAt(nextPosition);
                scrollSubX = nextChild.getRight() - getMeasuredWidth();
                MLog.d(TAG, "nextChild.getRight(): " + nextChild.getRight() + ", nextPosition: " + nextPosition);
            }
            // A positive value is how far that item passes the right edge; the row moves left by
            // it so the item ends at the view's edge, e.g. a right of 540 in a 500 px view shifts
            // all children 40 px left.
            if (scrollSubX > 0) {//超过一页
                View child = getChildAt(0);
                onChildFocusChanged(getChildAt(selectedPosition), false);
                selectedPosition = nextPosition;
                pendingFocusView = getChildAt(nextPosition);
                scrollState = SCROLL_STATE_SETTLING;
                overScroller.startScroll(child.getLeft(), 0, -Math.abs(scrollSubX), 0);
                invalidate();
                return true;
            } else if (nextPosition >= 0) {//不超过一页
                onChildFocusChanged(getChildAt(selectedPosition), false);
                onChildFocusChanged(getChildAt(nextPosition), true);
                selectedPosition = nextPosition;
                pendingFocusView = null;
                return true;
            }
        } else if (KeyEvent.ACTION_UP == event.getAction()) {
            // 恢复Child位置
            if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout() && isOnScrolling()) {
                int findPosition = NO_POSITION;
                for (int i = 0, N = getChildCount(); i < N; ++i) {
                    View c = getChildAt(i);
                    if (c.getRight() > getMeasuredWidth()) {
                        findPosition = i;
                        break;
                    }
                }
                if (findPosition != NO_POSITION) {
                    final View child = getChildAt(findPosition);
                    final int scrollDistanceX;
                    if (findPosition < getChildCount() - 1) {
                        scrollDistanceX = Math.abs(getChildAt(findPosition + 1).getRight() - getMeasuredWidth());
                    } else {
                        scrollDistanceX = Math.abs(child.getRight() - getMeasuredWidth());
                    }
                    selectedPosition = findPosition;
                    pendingFocusView = child;
                    scrollState = SCROLL_STATE_SETTLING;
                    overScroller.startScroll(getChildAt(0).getLeft(), 0, -scrollDistanceX, 0);
                    return true;
                } else {
                    selectedPosition = getChildCount() - 1;
                    pendingFocusView = null;
                    scrollState = SCROLL_STATE_IDLE;
                    onChildFocusChanged(getChildAt(selectedPosition), true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The scroller's x is child 0's left edge, so each frame shifts every child by the gap between
     * the two, keeping their spacing. When no scroll runs, which includes ordinary redraws, the
     * state returns to IDLE and any pending child gets the focus look matching the list's own
     * focus and stays selected.
     */
    @Override
    public void computeScroll() {
        if (0 == getChildCount()) return;

        if (overScroller.computeScrollOffset()) {
            offsetChildrenHorizontal(overScroller.getCurrX() - getChildAt(0).getLeft());
            invalidate();
        } else {
            scrollState = SCROLL_STATE_IDLE;
            if (null != pendingFocusView) {
                fixedOnChildFocusChanged(pendingFocusView, hasFocus(), true);
                pendingFocusView = null;
            }
        }
    }

    /**
     * When gaining, every other child first loses both its focus look and its selected state, so
     * only one item shows either. The target then gets the focus callback and finally
     * setSelected(isSelected), which overrides the state onChildFocusChanged set; with hasFocus
     * false and isSelected true it gets the lost-focus callback yet stays marked.
     */
    private void fixedOnChildFocusChanged(View focusView, boolean hasFocus, boolean isSelected) {
        if (hasFocus) {
            View child;
            for (int i = 0, N = getChildCount(); i < N; ++i) {
                child = getChildAt(i);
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

    /**
     * True while a fling or step scroll has not yet been settled by computeScroll.
     */
    private boolean isOnScrolling() {
        return SCROLL_STATE_IDLE != scrollState;
    }

    /**
     * A final x below the current x means child 0, and with it the whole row, is still moving
     * left.
     */
    private boolean isOnScrollingLeft() {
        if (overScroller.getFinalX() - overScroller.getCurrX() < 0) {
            return true;
        }
        return false;
    }

    /**
     * A final x above the current x means the row is still moving right.
     */
    private boolean isOnScrollingRight() {
        if (overScroller.getFinalX() - overScroller.getCurrX() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows or hides the focus look on one child: the UTrickFocusHelper callback if it has one,
     * its selected state, then the item listener with the child's index, which is -1 if the view
     * is not a child.
     */
    private void onChildFocusChanged(View child, boolean gainFocus) {
        if (child instanceof UTrickFocusHelper) {
            ((UTrickFocusHelper) child).onTrickFocusChanged(gainFocus);
        }
        if (hasFocus()) {
            child.setSelected(gainFocus);
        } else {
            child.setSelected(gainFocus);
        }
        if (null != onItemFocusChangedListener) {
            onItemFocusChangedListener.onItemFocusChanged(this, indexOfChild(child), gainFocus);
        }
        invalidate();
    }

    /**
     * A child counts as focused when it has real focus or reports trick focus, since setAdapter
     * makes items non-focusable.
     */
    private boolean childHasFocus(View child) {
        if (child instanceof UTrickFocusHelper) {
            return child.hasFocus() || ((UTrickFocusHelper) child).isTrickFocused();
        } else {
            return child.hasFocus();
        }
    }

    /**
     * Moves every child without a layout pass, so the shift lasts only until the next
     * layoutHorizontal.
     */
    private void offsetChildrenHorizontal(int dx) {
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            child.offsetLeftAndRight(dx);
        }
    }

    private void offsetChildrenVertical(int dy) {
        final int N = getChildCount();
        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            child.offsetTopAndBottom(dy);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (layoutRequestEaten) {//未layout
            return;
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Children lying wholly left or right of the view are not drawn, nor is any child reaching
     * above the top or below the bottom. Children fully inside the width draw normally. A child
     * cut by the left or right edge is clipped to the view's width, while extraClipTop and
     * extraClipBottom let it spill above and below, since clipChildren is off.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean more;
        // 在xy轴上会出界时, Child不绘制
        if (child.getRight() < 0 || child.getLeft() > getMeasuredWidth() ||
                child.getTop() < 0 || child.getBottom() > getMeasuredHeight()) {
            more = true;
        } else {
            if (childHasFocus(child) && child.getLeft() >= 0 && child.getRight() <= getMeasuredWidth()) {
                more = super.drawChild(canvas, child, drawingTime);
            } else if (child.getLeft() >= 0 && child.getRight() <= getMeasuredWidth()) {
                more = super.drawChild(canvas, child, drawingTime);
            } else {
                final int count = canvas.save();
                // 让View出界
                canvas.clipRect(0, -extraClipTop, getMeasuredWidth(), getMeasuredHeight() + extraClipBottom);
                more = super.drawChild(canvas, child, drawingTime);
                canvas.restoreToCount(count);
            }
        }
        return more;
    }

    private void eatRequestLayout(boolean eaten) {
        this.layoutRequestEaten = eaten;
    }

    /**
     * Called on OK key down with the selected position.
     */
    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, int position);
    }

    /**
     * Called each time a child gains or loses the focus look, with its index.
     */
    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(ViewGroup parent, int position, boolean hasFocus);
    }

    /**
     * getView is called once per position when setAdapter builds the list and must not return
     * null; getItemCount is read on each loop pass.
     */
    public static abstract class Adapter<T extends View> {

        public abstract T getView(ViewGroup parent, int position);

        public abstract int getItemCount();
    }

    /**
     * The default adapter: zero items, so setAdapter never calls its getView.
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
     * Item type of the default adapter; it never reports trick focus and ignores the callback.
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
        public void onTrickFocusChanged(boolean trickIsFoucsed) {

        }
    }
}
