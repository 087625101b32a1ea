/*
 * Moves one selection across a linear or grid list with the arrow keys, scrolling so the selected
 * row stays in view. dispatchKeyEvent maps each arrow to a virtual code that does not depend on
 * orientation. move snapshots the visible positions in a Status, picks the target with
 * computeNextPosition, then either scrolls one row or, when a row key repeats mid-scroll, starts a
 * flight that keeps adding to mLeftDistance. onScrolled counts that distance down, and
 * scrollExtraForEnd with setFinalStatus lands the flight on the row matching the saved edge, in
 * the saved column. scaleOut and scaleIn mark the selection through selected state and a view tag.
 * UAdapter can defer costly binding until a flight ends.
 */
package com.sky.shadowui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sky.clientcommon.MLog;
import com.sky.clientcommon.WeakReferenceHandler;
import com.sky.shadowui.R;
import com.sky.shadowui.callback.UItemClickListener;
import com.sky.shadowui.callback.UItemFocusChangedListener;
import com.sky.shadowui.callback.UItemLongClickListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class URecyclerView extends RecyclerView implements WeakReferenceHandler.IHandlerCallback {

    /**
     * One decelerating curve is shared by every reflective flinger scroll, so key-driven scrolls
     * ease out at the end.
     */
    private static final Interpolator mInterpolator = new DecelerateInterpolator();

    /**
     * Same value LinearLayoutManager returns for an empty list; also means "no next item" from
     * computeNextPosition and "no selection" from getSelectedPosition during a flight.
     */
    private static final int ERROR_POSITION = -1;
    /**
     * Returned by computeNextPosition when a flight reaches the left or right column edge; move
     * then consumes the key without moving.
     */
    private static final int NONE_POSITION = -2;
    /**
     * Pixel tolerance for edge comparisons in isEquals, onScrolled and scrollExtraForEnd; at 0
     * only exact matches count as aligned.
     */
    private static final int DEVIATION = 0;

    /**
     * ROW codes step a whole row along the scroll axis (up and down in a vertical list, left and
     * right in a horizontal one); ONE codes step a single item across it.
     */
    protected static final int VIRTUAL_KEY_CODE_NEXT_ROW = 1;
    protected static final int VIRTUAL_KEY_CODE_PRE_ROW = 2;
    protected static final int VIRTUAL_KEY_CODE_PRE_ONE = 3;
    protected static final int VIRTUAL_KEY_CODE_NEXT_ONE = 4;

    /**
     * Values for setScrollType. ON_LAST scrolls only when the target leaves the fully visible
     * area; any other value also scrolls when the target enters the edge on-screen row while that
     * row is fully visible; ALWAYS_CENTER also centres the target while at most three rows of
     * children are attached.
     */
    public static final int SCROLL_TYPE_ON_LAST = 0;
    public static final int SCROLL_TYPE_ALWAYS_LEFT_ONE = 1;
    public static final int SCROLL_TYPE_ALWAYS_CENTER = 2;

    private static final String TAG = "URecyclerView";

    /**
     * Private RecyclerView internals read by reflection so scrolls can pass a duration and
     * interpolator; both stay null if the lookup fails, and smoothScrollBy then falls back to the
     * public call.
     */
    private Object mViewFlinger;
    private Method mSmoothScrollMethod;
    /**
     * Private recycler of the RecyclerView, fetched only when delayed binding is turned on;
     * bindView uses it to rebind held-back views.
     */
    private RecyclerView.Recycler mRecycler;
    private UItemClickListener mOnItemClickListener;
    private UItemLongClickListener mOnItemLongClickListener;
    private UItemFocusChangedListener mOnItemFocusListener;
    private OnScrollEndListener mOnScrollEndListener;
    private OnScrollBarStatusListener mOnScrollBarStatusListener;
    /**
     * Positions last scaled out and scaled back in, set by deleteView; lostFocus resets both to
     * ERROR_POSITION.
     */
    protected int mLastAnimOutPosition = ERROR_POSITION;
    protected int mLastAnimInPosition = ERROR_POSITION;
    private View.OnKeyListener mKeyListener;
    /**
     * Copied from the layout manager in setLayoutManager. Every top, bottom, height and row in
     * this class refers to the scroll axis, so in a horizontal list they read as left, right,
     * width and column.
     */
    private int mOrientation = LinearLayoutManager.VERTICAL; // 默认VERTICAL
    /**
     * -1 marks "not computed"; getScrollDistance then measures the first child once and caches the
     * result.
     */
    private int mScrollDistance = -1; // 默认一个Item Scroll距离
    /**
     * Adapter position of the selected item; mLastColumn is its column, kept through a flight so
     * the landing row reuses it.
     */
    protected int mPosition = 0;
    private int mLastColumn = 0;
    /**
     * Previous virtual code. move compares it with the current code to tell a repeated row key,
     * which flies, from a change of direction.
     */
    private int mLastVirtualKeyCode = -1;
    /**
     * Views tried in order by focusToTop when Up is pressed in the first row. mNumColumns is the
     * row width used for that test only; it is separate from mColumnCount, which comes from the
     * layout manager.
     */
    private View[] mNextFocusUpView;
    private int mNumColumns = 0;
    /**
     * False until the child at mPosition first lays out; the first-show listener and
     * setSelectedItem rely on it to apply the initial selection once.
     */
    protected boolean isLoaded = false;
    protected boolean isFocus = false;
    /**
     * isScrolling follows the RecyclerView scroll state; isFlying marks a multi-row flight started
     * by a repeated row key; waitScrolling makes move swallow keys until the scroll goes idle.
     */
    private boolean isScrolling = false;
    protected boolean isFlying = false;
    private boolean waitScrolling = false; // 用于Scroll发生时，放下了一组键值
    private int mScrollType = SCROLL_TYPE_ON_LAST;
    /**
     * Lets onGetChildDrawingOrder draw frontView last, on top of its neighbours.
     */
    private boolean isFocusViewOnFrontEnable = false;
    /**
     * How far, in pixels, a child lying past the list bounds may still draw beyond each edge; used
     * by drawChild.
     */
    private int extraClipLeft = 0;
    private int extraClipTop = 0;
    private int extraClipRight = 0;
    private int extraClipBottom = 0;
    /**
     * Children that attached while binding was held back, waiting for bindView.
     */
    private ArrayList<View> mAttachedViewArray;

    private static final int TYPE_CLICK = 1;
    private static final int TYPE_LONG_CLICK = 2;
    private static final int MSG_CLICK_EVENT = 10;
    /**
     * Caps a flight at four scroll steps of pending distance in flyUp and flyDown, and multiplies
     * the duration in the velocity branch of computeScrollDuration.
     */
    private static final int MAX_MULTIPLE_SPEED = 4;
    /**
     * Turned off when a flight starts and on again in bindView, so isNeedBind holds back costly
     * binding only during the flight.
     */
    private boolean isStartBind = true;
    // 是否开启延迟绑定机制
    private boolean isDelayBindEnable = false;
    /**
     * True by default: scrollOneByOne scales out the new item only in edge cases and leaves the
     * rest to key up or to the scroll settling.
     */
    private boolean isSelectAfterKeyUp = true;
    /**
     * Half the configured spacing on each side of every item, shared with SpacesItemDecoration;
     * null until setItemSpaces runs.
     */
    private Rect mSpacesRect;
    /**
     * Signed: a positive value points toward the end of the list. Code that starts a scroll adds
     * its step here and passes the total to smoothScrollBy; onScrolled subtracts each dx or dy, so
     * the value reaches 0 when the request is done.
     */
    protected int mLeftDistance = 0; // 目前没有滚出屏幕区域的高度
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int mOffsetX;
    private int mOffsetY;

    private static final int DIRECTION_DOWN = 0;
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_NONE = -1;

    /**
     * DIRECTION_DOWN or DIRECTION_UP while flying, DIRECTION_NONE once setFinalStatus lands;
     * scrollExtraForEnd uses it to pick which saved edge to align.
     */
    private int mFlyDirection;
    /**
     * Window coordinates, on the scroll axis, of the selected view's edges as they will stand
     * after the pending scroll; a flight lands on the row that returns to them. -1 means unset.
     */
    private int mLastViewBottom = -1;
    private int mLastViewTop = -1;
    /**
     * Span count of a GridLayoutManager, or 1 for a LinearLayoutManager; all row and column
     * arithmetic divides by it.
     */
    private int mColumnCount = 1;
    /**
     * Let Left at the first column and Right at the last column move on to the neighbouring row
     * instead of ending; setLayoutManager forces both off for single-column lists.
     */
    private boolean isSupportVRightKey = false;
    private boolean isSupportVLeftKey = false;
    protected boolean isFlowSmooth = true;
    /**
     * When true, an item keeps its selected state while the list has no focus.
     */
    private boolean keepSelectionState = false;
    /**
     * Set by deleteItem and cleared 500 ms later by deleteView; blocks arrow keys, clicks and
     * further deletes meanwhile.
     */
    private boolean isDeleting = false;
    private String debugText = "";
    /**
     * Delivers the delayed Enter messages back to handleMessage.
     */
    private WeakReferenceHandler handler = new WeakReferenceHandler(this);

    /**
     * Sets up focus, drawing, scrolling and animation hooks; runs at the end of the constructor,
     * after the XML attributes are applied.
     */
    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // No clipping to padding or children, so scaled-up items can draw past their slots;
        // drawChild applies its own bounded clip instead.
        setClipToPadding(false);
        setClipChildren(false);
        setHasFixedSize(true);
        initSmoothScrollMethod();
        initFirstShowView();
        initFocusViewOnFront();
        initScrollEvent();
        initDeletingItemAnimator();
    }

    /**
     * mAttachedViewArray is only created once the recycler field is read, so if reflection fails
     * no views are collected and bindView does nothing.
     */
    private void initRecycler() {
        try {
            Field mRecyclerField = RecyclerView.class.getDeclaredField("mRecycler");
            mRecyclerField.setAccessible(true);
            mRecycler = (RecyclerView.Recycler) mRecyclerField.get(URecyclerView.this);
            mAttachedViewArray = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNextFocusUpView(View... views) {
        mNextFocusUpView = views;
    }

    public void setNumColumns(int num) {
        mNumColumns = num;
    }

    private boolean focusToTop() {
        // Takes the first candidate that can hold focus: a ViewGroup needs at least one child, and
        // any other view must be VISIBLE. Returns false when none qualifies or none were set.
        if (mNextFocusUpView != null && mNextFocusUpView.length > 0) {
            for (View nextFocusUpView : mNextFocusUpView) {
                if (nextFocusUpView instanceof ViewGroup) {
                    if (((ViewGroup) nextFocusUpView).getChildCount() > 0) {
                        nextFocusUpView.requestFocus();
                        return true;
                    }
                } else if (nextFocusUpView.getVisibility() == View.VISIBLE) {
                    nextFocusUpView.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    private void upEvent() {
        // Example: with mNumColumns 4 and item 2 selected, 2 - 4 = -2, so focus leaves for the
        // views above.
        final int nextUpPosition = getSelectedPosition() - mNumColumns;
        if (nextUpPosition < 0) {
            focusToTop();
        }
    }

    private void initSmoothScrollMethod() {
        try {
            Field mViewFlingerField = RecyclerView.class.getDeclaredField("mViewFlinger");
            mViewFlingerField.setAccessible(true);
            mViewFlinger = mViewFlingerField.get(URecyclerView.this);
            // Looks up the flinger's four-argument smoothScrollBy (dx, dy, duration,
            // interpolator); any failure is printed and leaves the handles null.
            mSmoothScrollMethod = mViewFlinger.getClass().getDeclaredMethod("smoothScrollBy", int.class, int.class, int.class, Interpolator.class);
            mSmoothScrollMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFirstShowView() {
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                // Collects children attached while isNeedBind is false; the list exists only once
                // delayed binding has been enabled.
                if (!isNeedBind() && mAttachedViewArray != null) {
                    mAttachedViewArray.add(view);
                }
                // Before the first load, waits for the child at mPosition to attach and then for
                // its layout, because its location is not known until then.
                if (!isLoaded) {
                    final int childPosition = getChildAdapterPosition(view);
                    if (childPosition == mPosition) {
                        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener is removed first, so the selection setup runs at
                                // most once per attach.
                                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (!isLoaded) {
                                    // Records the first item's edges so a later flight or deletion
                                    // has a reference.
                                    saveViewLocationBeforeFly(view);
                                    if (isFocus) {
                                        MLog.d(TAG, "first focus" + getChildAdapterPosition(view));
                                        flowMoveTo(view, 0);
                                        scaleOut(view, childPosition);
                                    } else if (keepSelectionState) {
                                        view.setSelected(true);
                                    }
                                    // Reports the initial scroll-bar state once the first item is
                                    // in place.
                                    if (mOnScrollBarStatusListener != null) {
                                        mOnScrollBarStatusListener.onScrollBarStatus(canScrollUp(), canScrollDown());
                                    }
                                    isLoaded = true;
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Drops a held-back child that leaves the window, so bindView does not rebind a
                // detached view.
                if (isDelayBindEnable && mAttachedViewArray != null && mAttachedViewArray.contains(view)) {
                    mAttachedViewArray.remove(view);
                }
            }
        });
    }

    /**
     * 选中 Item 显示在最外层
     */
    private View frontView;

    private void initFocusViewOnFront() {
        // Reorders drawing so frontView comes last. Example with 5 children and frontView at index
        // 1: iterations 0, 1, 2, 3, 4 draw children 0, 2, 3, 4, 1.
        setChildDrawingOrderCallback(new ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int iteration) {

                if (isFocusViewOnFrontEnable && frontView != null) {
                    int mFocussedChild = indexOfChild(frontView);
                    // 选中项之后的子View依次前移，选中项最后绘制
                    if (mFocussedChild >= 0 && iteration >= mFocussedChild) {
                        if (iteration != childCount - 1) {
                            iteration++;
                        } else {
                            iteration = mFocussedChild;
                        }
                    }
                }
                return iteration;
            }
        });
    }

    private void initScrollEvent() {// 滚动监听
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                MLog.d(TAG, "onScrollStateChanged:" + newState);
                // DRAGGING and SETTLING both count as scrolling. IDLE clears waitScrolling, so
                // keys swallowed during a scroll start working again.
                switch (newState) {
                    case SCROLL_STATE_DRAGGING:
                    case SCROLL_STATE_SETTLING:
                        isScrolling = true;
                        break;
                    case SCROLL_STATE_IDLE:
                        isScrolling = false;
                        waitScrolling = false;
                        if (mOnScrollBarStatusListener != null) {
                            mOnScrollBarStatusListener.onScrollBarStatus(canScrollUp(), canScrollDown());
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dx 水平滚动距离 dy 垂直滚动距离
                // dx和dy的正负 代表的是 滚动的方向
                if (mLeftDistance != 0) {
                    if (mOrientation == LinearLayoutManager.VERTICAL) {
                        mLeftDistance -= dy;
                    } else {
                        mLeftDistance -= dx;
                    }

                }
                // Within DEVIATION of the target but not on it: stop, and let scrollExtraForEnd
                // align the saved edge.
                if (Math.abs(mLeftDistance) <= DEVIATION && mLeftDistance != 0) {
                    MLog.d(TAG, "deviation process:" + mLeftDistance);
                    stopScroll();
                    scrollExtraForEnd();
                } else {
                    if (isFlying) {
                        // Reached the top while flying up: land on the first attached row, at
                        // child index mLastColumn.
                        if (mFlyDirection == DIRECTION_UP && !canScrollUp()) {
                            MLog.d(TAG, "scroll end on top!");
                            int index = mLastColumn;
                            setFinalStatus(index);
                        } else if (mFlyDirection == DIRECTION_DOWN && !canScrollDown()) {
                            MLog.d(TAG, "scroll end on bottom!");
                            // Start of the last attached row plus the saved column, clamped to the
                            // last child. Example: 10 children, 3 columns, column 2: 9 / 3 * 3 + 2
                            // = 11, clamped to 9.
                            int index = (getChildCount() - 1) / mColumnCount * mColumnCount + mLastColumn;
                            while (index > getChildCount() - 1) {
                                index = getChildCount() - 1;
                            }
                            setFinalStatus(index);
                        } else if (mLeftDistance == 0) {
                            MLog.d(TAG, "scroll end!(mLeftDistance == 0)");
                            scrollExtraForEnd();
                        }
                    } else if (mLeftDistance == 0) {
                        scaleOut(findViewByPosition(mPosition), mPosition);
                    }
                }
            }
        });
    }

    private void initDeletingItemAnimator() {
        // Zero change duration, plus the scale copying in MetroItemAnimator, keep changed items at
        // their current size after a delete.
        final MetroItemAnimator itemAnimator = new MetroItemAnimator();
        itemAnimator.setChangeDuration(0);
        setItemAnimator(itemAnimator);
    }

    private void bindView() {
        // isStartBind is set before rebinding, so isNeedBind is true while each view goes back
        // through the adapter; this makes UAdapter run onDelayBindViewHolder. Positions are read
        // at bind time, after any shifts during the flight, and the list is emptied afterwards.
        if (isDelayBindEnable && mRecycler != null && mAttachedViewArray != null) {
            isStartBind = true;
            for (View view : mAttachedViewArray) {
                int position = getChildAdapterPosition(view);
                mRecycler.bindViewToPosition(view, position);
                MLog.d(TAG, "bindViewToPosition:" + position);
            }
            mAttachedViewArray.clear();
        }
    }

    /**
     * Item views are made non-focusable so the RecyclerView keeps focus and key handling. Touch
     * clicks on the item view still reach the holder's listeners, with the parent list and the
     * current adapter position.
     */
    public static abstract class UViewHolder extends ViewHolder implements OnClickListener, OnLongClickListener {

        private UItemClickListener itemClickListener;
        private UItemLongClickListener itemLongClickListener;
        private RecyclerView parentView;
        boolean isLoadData = false;
        boolean isReLoadExtra = false;
        boolean isLoadDefaultDelayData = false;

        public UViewHolder(View itemView) {
            super(itemView);
            itemView.setFocusable(false);
            itemView.setFocusableInTouchMode(false);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Keeps the first non-null listener and its list. Later calls are ignored once one is set,
         * and a call with null leaves the slot open.
         */
        public void setOnItemClickListener(UItemClickListener listener, RecyclerView view) {
            if (itemClickListener == null) {
                itemClickListener = listener;
                parentView = view;
            }
        }

        public void setOnItemLongClickListener(UItemLongClickListener listener, RecyclerView view) {
            if (itemLongClickListener == null) {
                itemLongClickListener = listener;
                parentView = view;
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parentView, v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onItemLongClick(parentView, v, getAdapterPosition());
            }
            return false;
        }
    }

    /**
     * Splits binding in three: onPrepareBindViewHolder runs once per holder until it is recycled,
     * onDelayBindViewHolder runs when isNeedBind allows, and onUnBindDelayViewHolder shows a
     * default state while the costly part waits. Works only inside a URecyclerView.
     */
    public static abstract class UAdapter<VH extends UViewHolder> extends Adapter<VH> {

        private URecyclerView mRecyclerView;

        @Override
        public final void onBindViewHolder(VH holder, int position) {
            // The list's click listeners are handed over on every bind; a holder that already has
            // one keeps it.
            holder.setOnItemClickListener(mRecyclerView.mOnItemClickListener, mRecyclerView);
            holder.setOnItemLongClickListener(mRecyclerView.mOnItemLongClickListener, mRecyclerView);
            // A reused view may still show trick focus from its previous position, so it is
            // cleared before binding.
            if (holder.itemView instanceof UTrickFocusHelper) {
                ((UTrickFocusHelper) holder.itemView).onTrickFocusChanged(false);
            }
            // isLoadData is reset in onViewRecycled, so prepare runs once per holder between
            // recycles.
            if (!holder.isLoadData) {
                holder.isLoadData = true;
                onPrepareBindViewHolder(holder, position);
            }
            // When binding is allowed, the costly part loads now and the default flag is cleared.
            // During a flight the default state is applied once, and the flag keeps it from
            // repeating.
            if (mRecyclerView.isNeedBind()) {
                holder.isReLoadExtra = false;
                onDelayBindViewHolder(holder, position);
                holder.isLoadDefaultDelayData = false;
            } else if (mRecyclerView.isDelayBindEnable() && !holder.isLoadDefaultDelayData) {
                onUnBindDelayViewHolder(holder);
                holder.isLoadDefaultDelayData = true;
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Stored for isNeedBind and the listeners; the cast throws ClassCastException for any
            // other RecyclerView.
            mRecyclerView = (URecyclerView) recyclerView;
        }

        @Override
        public void onViewRecycled(VH holder) {
            super.onViewRecycled(holder);
            // isReLoadExtra marks that the costly part must load again the next time this holder
            // attaches while binding is allowed.
            holder.isLoadData = false;
            holder.isReLoadExtra = true;
            if (mRecyclerView.isDelayBindEnable() && !holder.isLoadDefaultDelayData) {
                onUnBindDelayViewHolder(holder);
                holder.isLoadDefaultDelayData = true;
            }
        }

        @Override
        public void onViewAttachedToWindow(VH holder) {
            super.onViewAttachedToWindow(holder);
            // A holder bound with its default state during a flight still has isReLoadExtra set,
            // so it loads the costly part when it attaches again with binding allowed.
            if (holder.isReLoadExtra && mRecyclerView.isNeedBind()) {
                int position = holder.getAdapterPosition();
                holder.isReLoadExtra = false;
                onDelayBindViewHolder(holder, position);
                holder.isLoadDefaultDelayData = false;
            }
        }

        /**
         * One-time setup; called from onBindViewHolder only while isLoadData is false.
         */
        public abstract void onPrepareBindViewHolder(VH holder, int position);

        /**
         * Costly content; may also be called from onViewAttachedToWindow, or through bindView
         * after a flight.
         */
        public abstract void onDelayBindViewHolder(VH holder, int position);

        /**
         * Puts the holder into its default state while delayed binding is on; also called on
         * recycle.
         */
        public abstract void onUnBindDelayViewHolder(VH holder);
    }

    public static class SimpleViewHolder extends UViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnScrollEndListener(OnScrollEndListener listener) {
        mOnScrollEndListener = listener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        mKeyListener = listener;
    }

    public void setItemFocusChangedListener(UItemFocusChangedListener listener) {
        mOnItemFocusListener = listener;
    }

    public void setItemClickListener(UItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setItemLongClickListener(UItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    /**
     * Sets isSelectAfterKeyUp to false, so scrollOneByOne scales the new item out on key down at
     * every step.
     */
    public void setSelectAfterKeyDown() {
        isSelectAfterKeyUp = false;
    }

    /**
     * Called by callScrollEndLintener when an arrow finds no next item, with the raw key code; the
     * event is then left unconsumed.
     */
    public interface OnScrollEndListener {

        void onScrollToTop(int keyCode);

        void onScrollToBottom(int keyCode);
    }

    public interface OnScrollBarStatusListener {

        void onScrollBarStatus(boolean canScrollUp, boolean canScrollDown);
    }

    public void setOnScrollBarStatusListener(OnScrollBarStatusListener l) {
        mOnScrollBarStatusListener = l;
    }

    public URecyclerView(Context context) {
        this(context, null);
    }

    public URecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public URecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Spacing attributes are split in half per side, so two neighbours together show the full
        // gap: 20 px horizontal gives 10 px left and right of each item. Odd values lose a pixel
        // to integer division.
        if (null != attrs) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.URecyclerView);
            int itemSpacingHor = ta.getDimensionPixelSize(R.styleable.URecyclerView_itemHorizontalSpacing, 0);
            int itemSpacingVer = ta.getDimensionPixelSize(R.styleable.URecyclerView_itemVerticalSpacing, 0);
            debugText = ta.getString(R.styleable.URecyclerView_debugText);
            extraClipLeft = ta.getDimensionPixelSize(R.styleable.URecyclerView_extraClipLeft, 0);
            extraClipTop = ta.getDimensionPixelSize(R.styleable.URecyclerView_extraClipTop, 0);
            extraClipRight = ta.getDimensionPixelSize(R.styleable.URecyclerView_extraClipRight, 0);
            extraClipBottom = ta.getDimensionPixelSize(R.styleable.URecyclerView_extraClipBottom, 0);
            keepSelectionState = ta.getBoolean(R.styleable.URecyclerView_keepSelectionState, false);
            boolean isSupportVLeftKey = ta.getBoolean(R.styleable.URecyclerView_supportVLeftKey, false);
            boolean isSupportVRightKey = ta.getBoolean(R.styleable.URecyclerView_supportVRightKey, false);
            boolean isFocusViewOnFront = ta.getBoolean(R.styleable.URecyclerView_focusViewOnFrontEnable, true);
            boolean isDelayBindEnable = ta.getBoolean(R.styleable.URecyclerView_delayBindEnable, false);
            ta.recycle();
            if (itemSpacingHor != 0 || itemSpacingVer != 0) {
                setItemSpaces(itemSpacingHor / 2, itemSpacingVer / 2, itemSpacingHor / 2, itemSpacingVer / 2);
            }
            // Applied before init; setLayoutManager later turns the extra keys off again for
            // single-column lists.
            setSupporExtraKey(isSupportVLeftKey, isSupportVRightKey);
            setFocusViewOnFrontEnable(isFocusViewOnFront);
            // Runs while no adapter is set, so it cannot throw here; enabling also fetches the
            // private recycler.
            setDelayBindEnable(isDelayBindEnable);
        }
        init();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages come from the Enter handling in dispatchKeyEvent: arg1 is TYPE_CLICK or
        // TYPE_LONG_CLICK, and arg2 is the position at key time. The state is checked again here
        // because a delete or flight may have started during the delay, and the view is looked up
        // again.
        if (MSG_CLICK_EVENT == msg.what) {
            // 正在删除或正在飞行时不分发点击事件
            if (!isDeleting && !isFlying) {
                int pos = msg.arg2;
                View targetView = findViewByPosition(pos);
                if (targetView != null) {
                    // 点击的type = 1，长按的type = 2
                    if (msg.arg1 == TYPE_CLICK) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(URecyclerView.this, targetView, pos);
                        }
                    } else if (msg.arg1 == TYPE_LONG_CLICK) {
                        if (mOnItemLongClickListener != null) {
                            mOnItemLongClickListener.onItemLongClick(this, targetView, pos);
                        }
                    }
                } else {
                    Log.w(TAG, "handlerMessage, MSG_CLICK_EVENT, type: " + msg.arg1 + ", position: " + msg.arg2 + ", itemView is null");
                }
            } else {
                Log.w(TAG, "handlerMessage, MSG_CLICK_EVENT, type: " + msg.arg1 + ", position: " + msg.arg2 + ", isDeleting: " + isDeleting + ", isFlying: " + isFlying);
            }
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // isFocus is stored before scaleOut runs, because scaleOut acts only when it is true.
        // Before the first load, the first-show listener handles gaining focus instead.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        isFocus = gainFocus;
        if (gainFocus) {
            if (isLoaded) {
                View currentView = findViewByPosition(mPosition);
                scaleOut(currentView, mPosition);
                onFocusMoveTo(currentView);
            }
        } else if (!gainFocus) {
            lostFocus();
        }
    }

    /**
     * Clears trick focus on the selected item and sets its selected state to keepSelectionState.
     */
    protected void lostFocus() {
        View currentView = findViewByPosition(mPosition);
        if (currentView != null) {
            scaleIn(currentView, mPosition);
            currentView.setSelected(keepSelectionState);
        }
        mLastAnimOutPosition = mLastAnimInPosition = ERROR_POSITION;
    }

    /**
     * @param lastFocusView 当前选中位置的 View
     */
    protected void onFocusMoveTo(View lastFocusView) {
        flowMoveTo(lastFocusView, 0);
    }

    /**
     * A running scroll, a flight, or a pending wait all count as scrolling.
     */
    public boolean isScrolling() {
        return isScrolling || isFlying || waitScrolling;
    }

    public boolean isFlying() {
        return isFlying;
    }

    public void setSupporExtraKey(boolean vLeftKey, boolean vRightKey) {
        isSupportVLeftKey = vLeftKey;
        isSupportVRightKey = vRightKey;
    }

    public void setScrollType(int type) {
        mScrollType = type;
    }

    public void setFlowOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public void setFocusViewOnFrontEnable(boolean enable) {
        isFocusViewOnFrontEnable = enable;
    }

    /**
     * When the item is not laid out yet, isLoaded is reset so the first-show listener selects it
     * after scrollToPosition brings it in. Without focus, only the selected state moves; with
     * focus, the trick-focus loop below marks the new item.
     */
    public void setSelectedItem(int position) {

        // 先移除上一个选中的 View 焦点
        View itemView = findViewByPosition(position);
        if (itemView == null) {
            // 当前这次可能为无效调用
            isLoaded = false;
        } else if (!hasFocus()) {
            // 没有焦点时只更新选中状态
            View lastSelectView = findViewByPosition(mPosition);
            if (lastSelectView != null) {
                lastSelectView.setSelected(false);
            }
            View v = findViewByPosition(position);
            if (v != null) {
                v.setSelected(true);
            }
        }
        // Trick focus goes to the child at the new position and is cleared on all others; with a
        // null itemView, every child is cleared.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof UTrickFocusHelper) {
                ((UTrickFocusHelper) child).onTrickFocusChanged(child == itemView);
            }
        }
        setSelectedItemWithOutScroll(position);
        scrollToPosition(position);
    }

    public void setSelectedItemWithOutScroll(int position) {
        // Does not check the range. Example: with 4 columns, position 9 gives column 1.
        mPosition = position;
        mLastColumn = position % mColumnCount;
    }

    private boolean isNeedBind() {
        // True when delayed binding is on and either no flight is running or bindView is rebinding
        // at the end of one.
        return isDelayBindEnable && (!isFlying || isStartBind);
    }

    private boolean isDelayBindEnable() {
        return isDelayBindEnable;
    }

    public void setDelayBindEnable(boolean enable) {
        // An adapter set earlier must be a UAdapter. The private recycler is read once, on first
        // enabling.
        if (enable && getAdapter() != null && !(getAdapter() instanceof UAdapter)) {
            throw new IllegalArgumentException("Adapter is not instanceof MetroAdapter, it's not support DelayBind!");
        }
        this.isDelayBindEnable = enable;
        if (enable && mRecycler == null) {
            initRecycler();
        }
    }

    public int getSelectedPosition() {
        // During a flight, mPosition is not kept in step with the screen, so no position is
        // reported.
        return isFlying ? ERROR_POSITION : mPosition;
    }

    public View findSelectedView() {
        int pos = getSelectedPosition();
        return pos != ERROR_POSITION ? findViewByPosition(pos) : null;
    }

    public View findViewByPosition(int pos) {
        // Null without a layout manager, or when the position is not currently laid out.
        return getLayoutManager() == null ? null : getLayoutManager().findViewByPosition(pos);
    }

    public void clearViewFocus() {
        // Clears only the selected state; the scale-out tag and trick focus are left as they are.
        for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
            View child = getLayoutManager().getChildAt(i);
            if (child != null) {
                child.setSelected(false);
            }
        }
    }

    /**
     * 调用后，下一次移动不使用平滑动画
     */
    public void setFlowWithOutSmoothOnce() {
        isFlowSmooth = false;
    }

    public void setKeepSelectionState(boolean keepSelectionState) {
        this.keepSelectionState = keepSelectionState;
    }

    /**
     * 重置状态
     */
    public void notifyResetData() {
        // Selection and scroll are reset before the data change so the rebuilt layout starts at
        // item 0; isLoaded false lets the first-show listener select it again.
        setSelectedItemWithOutScroll(0);
        scrollToPosition(0);
        isLoaded = false;
        getAdapter().notifyDataSetChanged();
    }

    public boolean deleteItem(final int position, final List<?> datas) {
        return deleteItem(null, position, datas);
    }

    public boolean deleteItem(final View view, final int position, final List<?> datas) {
        // Returns false and changes nothing while flying, deleting, waiting for a scroll, or with
        // no children. Otherwise the item is removed from the caller's list first, then deleteView
        // moves the selection while the old view is still attached, and then the adapter is told.
        if (isFlying || isDeleting || waitScrolling || getChildCount() == 0) {
            return false;
        } else {
            isDeleting = true;
        }
        datas.remove(position);
        deleteView(position);
        getAdapter().notifyItemRemoved(position);
        return true;
    }

    private void deleteView(int deletePosition) {
        // Picks the item that takes the selection (enterView), the one that loses it (leaveView),
        // and the view used to place the selection (anchorView), by where the deleted item lies
        // relative to mPosition.
        View deleteView = findViewByPosition(deletePosition);
        View leaveView = null;
        int leavePosition = 0;
        View enterView = null;
        // 用于计算选中框位置的 View
        View anchorView;
        if (mPosition == deletePosition) {
            // 删除当前选中项, 新的选中项为下一项(删除最后一个item的情况新的选中项为上一项)
            if (mPosition == getAdapter().getItemCount()) {
                mPosition--;
                enterView = findViewByPosition(mPosition);
                anchorView = enterView;
                // 删除的是最后一项 需要设置离开动画
                leaveView = deleteView;
                leavePosition = mPosition;
            } else {
                // The next item slides into the deleted slot, so the deleted view still marks
                // where the selection ends up.
                enterView = findViewByPosition(mPosition + 1);
                anchorView = deleteView;
                leaveView = deleteView;
                leavePosition = mPosition;
            }
        } else if (mPosition < deletePosition) {
            // 删除当前选中项之后的item, 选中项不变
            anchorView = findViewByPosition(mPosition);
        } else if (deletePosition >= findFirstCompletelyVisibleItemPosition()) {
            // 这种情况,选中项下标前移一位
            mPosition--;
            // The deleted item was on screen before the selection, so the selected item's index
            // drops by one.
            anchorView = findViewByPosition(mPosition);
        } else {// deletePosition < firstVisibile
            // 这种情况,选中状态移动到下一个,原选中项需要设置离开动画
            enterView = findViewByPosition(mPosition + 1);
            // The deleted item was above the screen: mPosition keeps its number, now held by the
            // item after it, which gets the selection while the old view leaves.
            anchorView = findViewByPosition(mPosition);
            leaveView = anchorView;
            leavePosition = mPosition;
        }
        if (anchorView != null) {
            int bias = 0;
            // The row count drops only when the last row held a single child. Example: with 4
            // columns, 9 children make 3 rows and 8 make 2, so the anchor shifts back by one row
            // plus spacing, or by the scroll offset if that is smaller, since the list cannot
            // scroll before its start.
            if (getRowsCount(getChildCount()) != getRowsCount(getChildCount() - 1)) {
                // 当前最后一行只有一个，则删除后少一行 需平移
                bias = getViewHeight(anchorView) + getItemSpaceTop() + getItemSpaceBottom();
                int scroll = computeScrollOffset();
                if (scroll > bias) {
                    bias = -bias;
                } else {
                    // 只是将选中项往下移动，实际上没有滚出屏幕的这一部分还是要去掉的
                    bias = -scroll;
                }
            }
            flowMoveTo(anchorView, bias);
            // Saved edges follow the anchor's new place, so a later flight lands in line with it.
            mLastViewTop = getViewTopLocation(anchorView) - mLeftDistance + bias;
            mLastViewBottom = mLastViewTop + getViewHeight(anchorView);
        }
        if (leaveView != null) {
            // Scale is reset to 1 before the leaveView hook, so the leaving item no longer shows a
            // scaled size.
            leaveView.setScaleX(1);
            leaveView.setScaleY(1);
            leaveView(leaveView, leavePosition);
            mLastAnimInPosition = leavePosition;
        }
        if (enterView != null) {
            if (enterView instanceof UTrickFocusHelper) {
                ((UTrickFocusHelper) enterView).onTrickFocusChanged(true);
            }
            enterView.setSelected(true);
        }
        if (deleteView != null) {
            // Taken out of the layout at once, without a layout pass; notifyItemRemoved follows in
            // deleteItem.
            removeViewInLayout(deleteView);
        }
        // The new selection and its column are recorded for the next animations and moves.
        mLastAnimOutPosition = mPosition;
        mLastColumn = mPosition % mColumnCount;
        // isDeleting stays set for 500 ms, keeping keys, clicks and deletes out while the removal
        // animates.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                isDeleting = false;
            }
        }, 500);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Checked before any state changes. Selection and saved edges are reset so the new data
        // starts at item 0 and the first-show listener runs again.
        if (!(adapter instanceof UAdapter) && isDelayBindEnable) {
            throw new IllegalArgumentException("The isDelayBindEnable is true,but Adapter is not instanceof UAdapter, it's not support DelayBind!");
        }
        mPosition = 0;
        mLastColumn = 0;
        mLastViewBottom = 0;
        mLastViewTop = 0;
        isLoaded = false;
        scrollToPosition(0);
        super.setAdapter(adapter);
    }

    public void setScrollDistance(int scrollDistance) {
        // Adds the item spacing on the scroll axis, so setItemSpaces should come first; before it,
        // the spacing counts as 0.
        mScrollDistance = getItemSpaceTop() + scrollDistance + getItemSpaceBottom();
    }

    private int getScrollDistance() {
        // Measured once from child 0 the first time a flight needs it, then cached; later size
        // changes are not picked up.
        if (mScrollDistance == -1) {
            View view = getChildAt(0);
            mScrollDistance = getViewHeight(view) + getItemSpaceTop() + getItemSpaceBottom();
            MLog.d(TAG, "default mScrollDistance:" + mScrollDistance);
        }

        return mScrollDistance;
    }

    private int getViewHeight(View view) {
        // Size on the scroll axis: height in a vertical list, width in a horizontal one.
        return mOrientation == LinearLayoutManager.VERTICAL ? view.getHeight() : view.getWidth();
    }

    protected int getViewBottomLocation(View view) {
        return getViewTopLocation(view) + getViewHeight(view);
    }

    protected int getViewTopLocation(View view) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Adds half the extra size from scaling to the window coordinate. Example: height 100
            // at scaleY 1.2 adds 100 * 0.2 / 2 = 10.
            return (int) (loc[1] + view.getHeight() * (view.getScaleY() - 1) / 2);
        } else {
            return (int) (loc[0] + view.getWidth() * (view.getScaleX() - 1) / 2);
        }
    }

    private int getItemSpaceTop() {
        // Spacing before and after an item on the scroll axis; 0 without setItemSpaces.
        return mSpacesRect != null ? (mOrientation == LinearLayoutManager.VERTICAL ? mSpacesRect.top : mSpacesRect.left) : 0;
    }

    private int getItemSpaceBottom() {
        return mSpacesRect != null ? (mOrientation == LinearLayoutManager.VERTICAL ? mSpacesRect.bottom : mSpacesRect.right) : 0;
    }

    /**
     * Overridable hook that receives the view meant to carry the selection and a signed offset on
     * the scroll axis; callers take that offset from the pending scroll or from the saved edges.
     */
    protected void flowMoveTo(View view, int bias) {
        if (isFocus && view == null) {
        }
    }

    private boolean canScrollDown() {
        return mOrientation == LinearLayoutManager.VERTICAL ? canScrollVertically(1) : canScrollHorizontally(0);
    }

    private boolean canScrollUp() {
        // Up is possible when the scroll offset on the scroll axis is past 0.
        return mOrientation == LinearLayoutManager.VERTICAL ? computeVerticalScrollOffset() > 0 : computeHorizontalScrollOffset() > 0;
    }

    private int computeScrollOffset() {
        return mOrientation == LinearLayoutManager.VERTICAL ? computeVerticalScrollOffset() : computeHorizontalScrollOffset();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        // Reverse layout is forced off because all row arithmetic assumes positions grow toward
        // the end of the list. Only GridLayoutManager and LinearLayoutManager are accepted.
        super.setLayoutManager(layout);
        if (layout instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layout;
            mOrientation = gridLayoutManager.getOrientation();
            mColumnCount = gridLayoutManager.getSpanCount();
            // A single span has no columns to move between, so the extra Left and Right keys are
            // turned off.
            if (mColumnCount == 1) {
                isSupportVRightKey = false;
                isSupportVLeftKey = false;
            }
            gridLayoutManager.setReverseLayout(false);
        } else if (layout instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layout;
            mOrientation = linearLayoutManager.getOrientation();
            mColumnCount = 1;
            isSupportVRightKey = false;
            isSupportVLeftKey = false;
            linearLayoutManager.setReverseLayout(false);
        } else {
            throw new IllegalArgumentException("not support StaggeredGridLayoutManager");
        }

        if (mOrientation == LinearLayoutManager.VERTICAL) {
            setPadding(paddingLeft, 0, paddingRight, 0);
            setClipToPadding(false);
            paddingLeft = paddingRight = 0;
        }
    }

    private int convertVirtualKeyCode(int keyCode) { // 重新封装KeyEvent
        // Returns ERROR_POSITION for any key other than the four arrows.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: // 上
                    return VIRTUAL_KEY_CODE_PRE_ROW;
                case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                    return VIRTUAL_KEY_CODE_NEXT_ROW;
                case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                    return VIRTUAL_KEY_CODE_PRE_ONE;
                case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                    return VIRTUAL_KEY_CODE_NEXT_ONE;
            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: // 上
                    return VIRTUAL_KEY_CODE_PRE_ONE;
                case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                    return VIRTUAL_KEY_CODE_NEXT_ONE;
                case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                    return VIRTUAL_KEY_CODE_PRE_ROW;
                case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                    return VIRTUAL_KEY_CODE_NEXT_ROW;
            }
        }
        return ERROR_POSITION;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no adapter, no items, or no layout manager, the key is neither handled nor passed
        // on, and false is returned. The listener set by setOnKeyListener sees every key first and
        // can consume it.
        boolean isConsumed = false;
        if (getAdapter() != null && getAdapter().getItemCount() >= 1 && getLayoutManager() != null) {
            int keyCode = event.getKeyCode();
            if (mKeyListener != null && mKeyListener.onKey(this, keyCode, event)) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {// 监听键盘事件
                    case KeyEvent.KEYCODE_DPAD_UP: // 上
                    case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                    case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                    case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                        // Arrows are ignored while deleting. Otherwise move decides on its own,
                        // and its result is returned directly, skipping super.dispatchKeyEvent.
                        if (isDeleting) {
                            return true;
                        }
                        int virtualKeyCode = convertVirtualKeyCode(keyCode);
                        return move(virtualKeyCode, keyCode);
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // 点击事件通过handler分发，处理时再校验item是否存在
                        if (!isFlying && !isDeleting && mPosition < getAdapter().getItemCount() && mOnItemClickListener != null) {
                            // A newer press replaces a click still waiting in the queue.
                            handler.removeMessages(MSG_CLICK_EVENT);
                            Message msg = handler.obtainMessage(MSG_CLICK_EVENT);
                            msg.arg2 = mPosition;
                            // A long press is sent at once. A plain click waits 540 ms when a
                            // long-click listener exists, so a long press arriving within that
                            // time replaces it through removeMessages.
                            if (event.isLongPress()) {
                                // 长按事件
                                msg.arg1 = TYPE_LONG_CLICK;
                                handler.sendMessage(msg);
                            } else {
                                // 点击事件,如果设置长按listener,则需要等长按结果定下来; 否则直接返回点击结果
                                long delayMillis = 0L;
                                if (mOnItemLongClickListener != null) {
                                    delayMillis = 540L;
                                }
                                msg.arg1 = TYPE_CLICK;
                                handler.sendMessageDelayed(msg, delayMillis);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP: // 上
                    case KeyEvent.KEYCODE_DPAD_DOWN: // 下
                    case KeyEvent.KEYCODE_DPAD_LEFT: // 左
                    case KeyEvent.KEYCODE_DPAD_RIGHT: // 右
                        // Key up shows the selection on the current item unless a flight is
                        // running; with isSelectAfterKeyUp, this is where a normal step's
                        // selection appears.
                        if (!isFlying) {
                            View currentView = findViewByPosition(mPosition);
                            scaleOut(currentView, mPosition);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Enter, key up and all other keys still reach the default dispatch.
            isConsumed = super.dispatchKeyEvent(event);
        }
        return isConsumed;
    }

    /**
     * Lets subclasses reach RecyclerView's own dispatch, skipping the handling above.
     */
    protected boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Snapshot of one key press, built by move. All positions are adapter positions; a child index
     * is a position minus firstVisibleItemPosition, which relies on the attached children being in
     * adapter order.
     */
    protected final class Status {

        int nextPosition; // 下一个选择项

        int firstVisibleItemPosition;
        int lastVisibleItemPosition;
        int firstCompletelyVisibleItemPosition;
        int lastCompletelyVisibleItemPosition;
        /**
         * First and last positions whose rows overlap the list area, skipping rows that lie wholly
         * outside it.
         */
        int firstVisibleItemPositionInScreen;
        int lastVisibleItemPositionInScreen;
        int virtualKeyCode;
        int lastVirtualKeyCode;
        boolean needScrollDown = false;
        boolean needScrollUp = false;
        int itemCount;

        public Status() {
        }

        public void initVisibleItemPosition(LayoutManager layoutManager) {
            // Needs a LinearLayoutManager, which GridLayoutManager extends; setLayoutManager
            // accepts no other kind.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition(); // 当前第一个可见Item
            firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition(firstVisibleItemPosition); // 当前第一个完整显示Item
            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition(); // 当前最后一个可见Item
            lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition(firstVisibleItemPosition, lastVisibleItemPosition); // 当前最后一个完整显示Item
            // 在屏幕中可见的首尾Item
            firstVisibleItemPositionInScreen = findFirstVisibleItemPositionInScreen(firstVisibleItemPosition, firstCompletelyVisibleItemPosition);
            lastVisibleItemPositionInScreen = findLastVisibleItemPositionInScreen(firstVisibleItemPosition, lastVisibleItemPosition, lastCompletelyVisibleItemPosition);

            MLog.d(TAG, "Status firstVisibleItemPosition:" + firstVisibleItemPosition);
            MLog.d(TAG, "Status firstCompletelyVisibleItemPosition:" + firstCompletelyVisibleItemPosition);
            MLog.d(TAG, "Status lastVisibleItemPosition:" + lastVisibleItemPosition);
            MLog.d(TAG, "Status lastCompletelyVisibleItemPosition:" + lastCompletelyVisibleItemPosition);
        }

        /**
         * Child index of the target. getNextChildView returns null when the target is not
         * attached, which move and processSpecialKeyEvent use to skip or swallow a press.
         */
        public int getNextViewIndex() {
            return nextPosition - firstVisibleItemPosition;
        }

        public View getNextChildView() {
            return getChildAt(nextPosition - firstVisibleItemPosition);
        }

        public View getChildView(int position) {
            return getChildAt(position - firstVisibleItemPosition);
        }
    }

    /**
     * Handles one arrow press; returns true when consumed, and false to let the event go on, as at
     * the list end after notifying the end listener. Order: drop a stale flight, record the key,
     * continue a flight, then compute the next position and choose between special handling, a new
     * flight, or a normal step.
     */
    private boolean move(int virtualKeyCode, int keyCode) {
        boolean isConsumed = false;

        MLog.d(TAG, "keyCode: " + keyCode + ", virtualKeyCode: " + virtualKeyCode);
        MLog.d(TAG, "move mLeftDistance:" + mLeftDistance);
        MLog.d(TAG, "isFlying:" + isFlying);
        MLog.d(TAG, "mPosition:" + mPosition);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up in the first row can move focus to other views; the press is still processed
            // below.
            upEvent();
        }
        // 飞行状态下已无剩余滚动距离时，复位飞行状态
        if (isFlying && mLeftDistance == 0) {
            // A flight with nothing left to scroll has ended without landing, so it is dropped
            // before the key is judged.
            Log.w(TAG, "isFlying && mLeftDistance == 0 !!!");
            isFlying = false;
        }
        Status status = new Status(); // 记录主循环中的各个状态值
        status.virtualKeyCode = virtualKeyCode;
        status.lastVirtualKeyCode = mLastVirtualKeyCode;
        // Stored before any early return, so the next press sees this one.
        mLastVirtualKeyCode = status.virtualKeyCode;
        status.initVisibleItemPosition(getLayoutManager());
        if (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW) {
            // The same row key again in the same fly direction: the current item loses the
            // selection and the flight takes one more step. During a down flight mLeftDistance is
            // 0 or more; during an up flight it is 0 or less.
            if (isFlying && mLeftDistance >= 0 && mFlyDirection == DIRECTION_DOWN) {
                // 飞行方向相同时继续飞行
                View currentView = status.getChildView(mPosition);
                if (currentView != null) {
                    scaleIn(currentView, mPosition);
                }
                return flyDown();
            }
        } else if (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW) {
            if (isFlying && mLeftDistance <= 0 && mFlyDirection == DIRECTION_UP) {
                View currentView = status.getChildView(mPosition);
                if (currentView != null) {
                    scaleIn(currentView, mPosition);
                }
                return flyUp();
            }
        }
        // Item count used for clamping in computeNextPosition and for the end checks.
        status.itemCount = getAdapter().getItemCount();
        status.nextPosition = computeNextPosition(status);
        // No target: the end listener is told, and the event is left unconsumed.
        if (status.nextPosition == ERROR_POSITION) { // 到底了
            Log.w(TAG, "ERROR_POSITION");
            callScrollEndLintener(status, keyCode);
        } else if (status.nextPosition == NONE_POSITION) { // 飞行时到边了，消费事件不往上抛
            Log.w(TAG, "NONE_POSITION");
            isConsumed = true;
        } else {
            // Both flags are computed for every key; computeAndScroll uses the one that matches
            // the key.
            status.needScrollDown = isNeedScrollDown(status);
            status.needScrollUp = isNeedScrollUp(status);
            MLog.d(TAG, "xxx nextPosition:" + status.nextPosition);
            MLog.d(TAG, "xxx needScrollDown:" + status.needScrollDown);
            MLog.d(TAG, "xxx needScrollUp:" + status.needScrollUp);

            // While a scroll runs, processSpecialKeyEvent may swallow the key or start a flight.
            // If it does neither, the scroll is stopped and a normal step follows from the current
            // position.
            if (isScrolling) { // 正在滚动
                if (processSpecialKeyEvent(status)) {
                    return true;
                }
                stopScroll();// 停止滚动
            } else if (scrollToNotDisplayRow(status)) { // 滚动到不显示行(高亮设置等在此方法内)
                return true;
            }
            View currentView = status.getChildView(mPosition);
            if (currentView != null) {
                scaleIn(currentView, mPosition);
            }
            // Without the target view nothing moves, and the event stays unconsumed.
            if (status.getNextChildView() == null) {
                Log.e(TAG, "next position view is null!" + status.nextPosition);
            } else {
                // Scrolling and placement use status.nextPosition, so mPosition changes only
                // afterwards. For a UTrickFocusHelper item already scaled out in scrollOneByOne,
                // the tag check in scaleOut keeps the callback from repeating.
                scrollOneByOne(status);// 滚动并设置高亮
                mPosition = status.nextPosition;
                mLastColumn = status.nextPosition % mColumnCount;
                View nextView = status.getChildView(mPosition);
                MLog.d(TAG, "mPosition: " + mPosition + ", nowView: " + nextView);
                if (nextView != null) {
                    scaleOut(nextView, mPosition);
                }
                isConsumed = true;
            }
        }
        return isConsumed;
    }

    private boolean processSpecialKeyEvent(Status status) { // 按键时的其它处理.
        // 若返回true，表示事件处理完毕
        boolean result = false;
        // The key is swallowed and waitScrolling set when already waiting, when a row key follows
        // a side key, or when a side key reverses; the IDLE state clears the wait.
        if (waitScrolling
                || ((status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE || status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE)
                        && (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW || status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW))
                || (status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE && status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE)
                || (status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE && status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE)) {
            MLog.d(TAG, "wait for scroll!");
            waitScrolling = true;
            return true;
        }
        // 若到了边缘，还滚动，可能会触发scrollDown / scrollUp
        if (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW
                && status.needScrollDown && !isInBottomRow(status.nextPosition)) {
            // Second row key in a row while scrolling, with more rows after the target: a down
            // flight starts. If the target is not attached yet, the flight steps at once;
            // otherwise result stays false and move performs a normal step with the flight already
            // marked.
            mFlyDirection = DIRECTION_DOWN;
            isFlying = true;
            isStartBind = false;

            if (status.getNextChildView() == null) {
                View currentView = status.getChildView(mPosition);
                if (currentView != null) {
                    scaleIn(currentView, mPosition);
                }
                result = flyDown();
            } else {
                MLog.d(TAG, "press down to start fly down");
            }
        } else if (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                && status.needScrollUp && !isInTopRow(status.nextPosition)) {
            // Mirror of the down case for repeated row keys toward the start of the list.
            mFlyDirection = DIRECTION_UP;
            isFlying = true;
            isStartBind = false;

            if (status.getNextChildView() == null) {
                View currentView = status.getChildView(mPosition);
                if (currentView != null) {
                    scaleIn(currentView, mPosition);
                }
                result = flyUp();
            } else {
                MLog.d(TAG, "press up to start fly up");
            }
        } else if (!isFlying && ((status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE || status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE)
                && (status.getNextChildView() == null))) {
            // Not flying, and the side neighbour is not attached: the key is swallowed.
            MLog.d(TAG, "right or left view not init");
            return true;
        } else if (isFlying && (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE
                || status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE)) {
            // 飞行时左右移动只记录列并移动选中框
            mLastColumn = status.nextPosition % mColumnCount;
            // During a flight, a side key only changes the saved column and passes the neighbour,
            // with its offset from the saved edge, to flowMoveTo; it neither scrolls nor changes
            // mPosition.
            View nextView = status.getNextChildView();
            if (nextView != null) {
                int bias = 0;
                if (mFlyDirection == DIRECTION_UP) {
                    bias = getViewTopLocation(nextView) - mLastViewTop;
                } else if (mFlyDirection == DIRECTION_DOWN) {
                    bias = getViewBottomLocation(nextView) - mLastViewBottom;
                }
                flowMoveTo(nextView, bias);
                MLog.d(TAG, "flying press right or left");
            }
            return true;
        } else if (isFlying && (mFlyDirection == DIRECTION_DOWN && status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW)
                || (mFlyDirection == DIRECTION_UP && status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW)) {
            // 飞行时反向按键
            stopScroll(); // 直接停止
            // The pending distance is cleared before scrollExtraForEnd, so it measures from where
            // the list stopped and then scrolls to, or lands on, the row matching the saved edge.
            mLeftDistance = 0;
            scrollExtraForEnd();
            MLog.d(TAG, "flying press up or down");
            return true;
        } else if (isScrollDownToUp(status)) {
            // 向下滚动过头时，再向上滚动 ，不能以mFlyDirection == DIRECTION_DOWN作为判断条件，因为可能直接用手机屏幕 拖动图片
            MLog.d(TAG, "Scroll Down To Up");
            // Down then Up during a normal scroll: wait for the scroll to settle instead of
            // reversing it.
            waitScrolling = true;
            return true;
        } else if (isScrollUpToDown(status)) {
            // 向上滚动过头时，再向下滚动 ，不能以mFlyDirection == DIRECTION_UP作为判断条件，因为可能直接用手机屏幕 拖动图片
            MLog.d(TAG, "Scroll Up To Down");
            waitScrolling = true;
            return true;
        } else if (status.getNextChildView() == null) {
            // 下一个view还未创建时消费事件
            MLog.d(TAG, "other");
            return true;
        } else { // 此处为正常逻辑
            MLog.d(TAG, "no process");
        }
        return result;
    }

    /**
     * 当前行已是屏幕中首/尾行时，滚动一行并进入飞行状态
     *
     * @param status
     */
    protected boolean scrollToNotDisplayRow(final Status status) {
        // Starts a one-row flight when the selection already sits on the last (or first) on-screen
        // row and the key moves past it; it scrolls one row and moves mPosition at once. Returns
        // true when it took the press.
        boolean result = false;
        if (!isFlying) {
            // 下一个View或其顶部在屏幕底部之下 且按了下按钮
            if (status.needScrollDown && (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW ||
                    status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE)) {
                // Compares rows, so any column of the edge row qualifies; Right at the end of a
                // row counts too, because its target is on the next row.
                if (getRowNumber(mPosition) == getRowNumber(status.lastVisibleItemPositionInScreen)) {
                    if (isNeedScrollToCenter()) {// 居中滚动
                        scrollToNotDisplayInScreenCenter(status.firstVisibleItemPosition, status.nextPosition);
                    } else {
                        scrollToNotDisplayRow(status.firstVisibleItemPosition, status.nextPosition);
                    }
                    result = true;
                }
            }
            // 要滑动到的View的底部在屏幕顶部之上 且按了上按钮
            else if (status.needScrollUp && (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                    || status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE)) {
                if (getRowNumber(mPosition) == getRowNumber(status.firstVisibleItemPositionInScreen)) {
                    // The step back is the current row's size plus spacing, subtracted from the
                    // pending distance; the saved edges are the current item's, so the flight
                    // lands level with it.
                    View currentView = getChildAt(mPosition - status.firstVisibleItemPosition);
                    int height = getViewHeight(currentView);
                    int position = status.nextPosition;
                    int preposition = mPosition;
                    int bias = 0;
                    mLeftDistance -= (height + getItemSpaceTop() + getItemSpaceBottom());
                    mLastViewTop = getViewTopLocation(currentView) - bias;
                    mLastViewBottom = mLastViewTop + getViewHeight(currentView);
                    isFlying = true;
                    mFlyDirection = DIRECTION_UP;
                    isStartBind = false;
                    mLastColumn = position % mColumnCount;
                    // mPosition and the column move to the target before the scroll starts;
                    // scrollExtraForEnd chooses the landing row later.
                    mPosition = position;
                    smoothScrollBy(mLeftDistance, "flyUp2");
                    flowMoveTo(currentView, bias);
                    scaleIn(currentView, preposition);
                    result = true;
                }
            }
        }
        return result;
    }

    private void scrollToNotDisplayInScreenCenter(int firstVisibleItemPosition, int position) {
        int preposition = mPosition;
        View currentView = getChildAt(preposition - firstVisibleItemPosition);
        // Centre of the list on the scroll axis, in window coordinates.
        int center = getViewTopLocation(this) + getViewHeight(this) / 2;
        int viewHeight = getViewHeight(currentView);
        int viewTop = getViewTopLocation(currentView);
        int widgetCenter = viewTop + viewHeight / 2;
        int bias = widgetCenter - center;
        // Distance is the offset that centres the current item plus one row step. Example: list
        // from 0 to 1000 (centre 500), item top 600, size 200, spacing 10 per side: bias 700 - 500
        // = 200, distance 200 + 220 = 420, saved edges 400 to 600.
        mLeftDistance = bias;
        mLeftDistance += (viewHeight + getItemSpaceTop() + getItemSpaceBottom());
        mLastViewTop = center - viewHeight / 2;
        mLastViewBottom = viewHeight / 2 + center;
        mFlyDirection = DIRECTION_DOWN;
        isFlying = true;
        isStartBind = false;
        mLastColumn = position % mColumnCount;
        // Child index in the current item's row at the new column. Example: 4 columns, item 6,
        // first visible 4, target 9 (column 1): (6 - 4) / 4 * 4 + 1 = 1.
        int target = (preposition - firstVisibleItemPosition) / mColumnCount * mColumnCount + mLastColumn;
        mPosition = position;
        smoothScrollBy(mLeftDistance, "flyToNotDisplayInScreenCenter");
        flowMoveTo(getChildAt(target), bias);
        scaleIn(currentView, preposition);
    }

    private void scrollToNotDisplayRow(int firstVisibleItemPosition, int position) {
        int preposition = mPosition;
        View currentView = getChildAt(preposition - firstVisibleItemPosition);
        int bias = 0;
        // Adds one row step to the pending distance and saves the current item's edges, so the
        // flight lands on the row that takes its place on screen.
        mLeftDistance += (getViewHeight(currentView) + getItemSpaceTop() + getItemSpaceBottom());
        mLastViewTop = getViewTopLocation(currentView) - bias;
        mLastViewBottom = mLastViewTop + getViewHeight(currentView);
        isFlying = true;
        mFlyDirection = DIRECTION_DOWN;
        isStartBind = false;
        mLastColumn = position % mColumnCount;
        int target = (preposition - firstVisibleItemPosition) / mColumnCount * mColumnCount + mLastColumn;
        mPosition = position;
        smoothScrollBy(mLeftDistance, "flyToNotDisplayRow");
        flowMoveTo(getChildAt(target), bias);
        scaleIn(currentView, preposition);
    }

    private void callScrollEndLintener(Status status, int keyCode) {
        if (mOnScrollEndListener != null) {// 回调通知
            // Row keys always report; side keys report only at the very first or last item.
            // Example: Right at the end of a middle row, with moving on to the next row turned
            // off, ends without a callback.
            if (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW
                    || (status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ONE && mPosition == status.itemCount - 1)) {
                mOnScrollEndListener.onScrollToBottom(keyCode);
            } else if (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                    || (status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ONE && mPosition == 0)) {
                mOnScrollEndListener.onScrollToTop(keyCode);
            }
        }
    }

    private int computeNextPosition(Status status) { // 计算下一个选择项
        int position = ERROR_POSITION;
        switch (status.virtualKeyCode) {
            case VIRTUAL_KEY_CODE_NEXT_ROW: // 下
                // During a flight the target comes from the attached rows and the saved column,
                // not from mPosition. Flying up, Down picks the second attached row; flying down,
                // it picks the last attached row, clamped to the last item. Example: first visible
                // 8, 12 children, 4 columns, column 1: 8 + 3 * 4 - (4 - 1) = 17.
                if (isFlying && mFlyDirection == DIRECTION_UP) {
                    // 向上飞时按下，跳到第二个可见行的保存列
                    position = status.firstVisibleItemPosition + mColumnCount + mLastColumn;
                } else if (isFlying && mFlyDirection == DIRECTION_DOWN) {
                    // 向下飞时按向下，直接跳到最后一排的保存列的那条
                    position = status.firstVisibleItemPosition + getRowsCount(getChildCount()) * mColumnCount - (mColumnCount - mLastColumn);
                    // 若跳过头
                    if (position > status.itemCount - 1) {
                        position = status.itemCount - 1;
                    }
                } else if (mPosition <= status.itemCount - 1 && !isInBottomRow(mPosition)) {
                    // 按了下键逻辑
                    position = mPosition + mColumnCount;
                    // Normal Down: one row on, clamped to the last item when the next row is
                    // short. Example: 10 items, 4 columns, from 6: 10 becomes 9. From the last row
                    // the result stays ERROR_POSITION.
                    if (position > status.itemCount - 1) {
                        position = status.itemCount - 1;
                    }
                }
                break;
            case VIRTUAL_KEY_CODE_PRE_ROW: // 上
                // Up while flying down: the second-to-last attached row. Example: first visible 8,
                // 12 children, 4 columns, column 1: 8 + 12 - 8 + 1 = 13.
                if (isFlying && mFlyDirection == DIRECTION_DOWN) {
                    // 向下飞时按向上不管在任何位置，都直接跳到倒数第二排的保存列的那条
                    position = status.firstVisibleItemPosition + getRowsCount(getChildCount()) * mColumnCount - 2 * mColumnCount + mLastColumn;
                } else if (isFlying && mFlyDirection == DIRECTION_UP) { // 向上飞时则直接跳到第一排的保存列的那条
                    position = status.firstVisibleItemPosition + mLastColumn;
                } else if (mPosition != 0 && !isInTopRow(mPosition)) {
                    position = mPosition - mColumnCount;
                }
                break;
            case VIRTUAL_KEY_CODE_PRE_ONE:// 左
                // At the first column with moving to the row above turned off: NONE_POSITION when
                // flying (consumed), otherwise ERROR_POSITION (end reached).
                if (!isSupportVLeftKey && mLastColumn == 0) {
                    if (isFlying) {
                        position = NONE_POSITION;
                    } // 在左边缘则直接返回
                } else if (isFlying) {// 飞时的处理
                    // Column one to the left, wrapping: column 0 of 4 becomes 3.
                    int col = (mLastColumn + mColumnCount - 1) % mColumnCount;
                    position = 0;
                    if (mFlyDirection == DIRECTION_DOWN) { // 向下飞时跳到倒数第二排(-1列)的那条
                        position = status.firstVisibleItemPosition + getRowsCount(getChildCount()) * mColumnCount - mColumnCount * 2 + col;
                    } else if (mFlyDirection == DIRECTION_UP) {
                        position = status.firstVisibleItemPosition + mColumnCount + col;
                    }
                } else if (mPosition != 0) {
                    // Normal Left takes the previous position, which can be the end of the row
                    // above; computeAndScroll treats that as a move up.
                    position = mPosition - 1;// 左移1格
                }
                break;
            case VIRTUAL_KEY_CODE_NEXT_ONE:// 右
                if (!isSupportVRightKey && mLastColumn == mColumnCount - 1) {// 在最右列时直接返回
                    if (isFlying) {
                        position = NONE_POSITION;
                    }
                } else if (isFlying) {// 飞时的处理
                    // Column one to the right, wrapping: column 3 of 4 becomes 0.
                    int col = (mLastColumn + mColumnCount + 1) % mColumnCount;
                    position = 0;
                    if (mFlyDirection == DIRECTION_DOWN) {// 向下飞时跳到倒数第二排(+1列)的那条
                        position = status.firstVisibleItemPosition + getRowsCount(getChildCount()) * mColumnCount - mColumnCount * 2 + col;
                    } else if (mFlyDirection == DIRECTION_UP) {
                        position = status.firstVisibleItemPosition + mColumnCount + col;
                    }
                } else if (mPosition != status.itemCount - 1) {
                    position = mPosition + 1;// 向右移1格
                }
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }

    private boolean flyUp() {
        // Adds one more scroll step only while the pending upward distance is within four steps.
        // Example: step 220, limit 880: pending -700 becomes -920 and is issued again; at -920,
        // further presses add nothing. Always consumes the press.
        if (-mLeftDistance <= MAX_MULTIPLE_SPEED * getScrollDistance()) {
            if (isScrolling) {
                stopScroll();
            }
            if (canScrollUp()) {
                // The whole pending distance is issued again because the earlier scroll was
                // stopped.
                mLeftDistance -= getScrollDistance();

                MLog.d(TAG, "up flying" + mLeftDistance);
                smoothScrollBy(mLeftDistance, "flyUp");
            } else {
                MLog.d(TAG, "fly on top!");
            }
        }
        return true;
    }

    private boolean flyDown() {
        // Mirror of flyUp with positive distance; canScrollDown keeps it from stepping past the
        // end.
        if (mLeftDistance <= MAX_MULTIPLE_SPEED * getScrollDistance()) {
            if (isScrolling) {
                stopScroll();
            }
            if (canScrollDown()) {
                mLeftDistance += getScrollDistance();
                MLog.d(TAG, "down flying" + mLeftDistance);
                smoothScrollBy(mLeftDistance, "flyDown");
            } else {
                MLog.d(TAG, "fly on bottom!");
            }
        }
        return true;
    }

    protected void scrollOneByOne(Status status) {
        // Scroll first, then save the target's edges: saveViewLocationBeforeFly subtracts the new
        // pending distance, so the edges describe where the target will stand.
        computeAndScroll(status);
        View nextView = status.getNextChildView();
        saveViewLocationBeforeFly(status.getNextViewIndex());
        MLog.d(TAG, "scroll one by one mLeftDistance:" + mLeftDistance);
        flowMoveTo(nextView, mLeftDistance);
        // With select-after-key-up, the item is scaled out here only when the move reaches the
        // first or last row or item; otherwise key up in dispatchKeyEvent, or onScrolled with no
        // distance left, does it.
        if (isSelectAfterKeyUp) {
            if (getRowNumber(status.nextPosition) == getRowNumber(status.itemCount - 1) && status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW) { // 按下到达最后一行
                scaleOut(status.getNextChildView(), status.nextPosition);
            } else if (getRowNumber(status.nextPosition) == 0 && status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW) { // 按上到达第一行
                scaleOut(status.getNextChildView(), status.nextPosition);
            } else if (status.nextPosition == status.itemCount - 1 || status.nextPosition == 0) { // 顶部及底部直接高亮
                scaleOut(status.getNextChildView(), status.nextPosition);
            }
        } else {
            scaleOut(status.getNextChildView(), status.nextPosition);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition(); // 当前第一个可见Item
        int firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition(firstVisibleItemPosition);
        // ERROR_POSITION when nothing is laid out.
        return firstVisibleItemPosition == ERROR_POSITION ? ERROR_POSITION : firstCompletelyVisibleItemPosition;
    }

    /**
     * Steps down by whole rows from the first visible item until a child's top is at or below the
     * list's top, or the children run out, then rounds down to the start of that row. Example:
     * with 4 columns, a match at 9 returns 8.
     */
    private int findFirstCompletelyVisibleItemPosition(int firstVisibleItemPosition) {
        int firstCompletelyVisibleItemPosition = firstVisibleItemPosition;
        int loop = firstVisibleItemPosition;
        while (true) {
            View view = getChildAt(loop - firstVisibleItemPosition);
            if (view == null || getViewTopLocation(view) >= getViewTopLocation(this)) {
                break;
            }
            loop += mColumnCount;
            firstCompletelyVisibleItemPosition = loop;
        }

        firstCompletelyVisibleItemPosition = getRowNumber(firstCompletelyVisibleItemPosition) * mColumnCount;
        return firstCompletelyVisibleItemPosition;
    }

    public int findLastCompletelyVisibleItemPosition() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition(); // 当前第一个可见Item
        int lastVisibleItemPosition = ERROR_POSITION;
        if (firstVisibleItemPosition != ERROR_POSITION) {
            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition(); // 当前最后一个可见Item
            lastVisibleItemPosition = findLastCompletelyVisibleItemPosition(firstVisibleItemPosition, lastVisibleItemPosition); // 当前最后一个完整显示Item
        }
        return lastVisibleItemPosition;
    }

    private int findLastCompletelyVisibleItemPosition(int firstVisibleItemPosition, int lastVisibleItemPosition) {
        // Steps back by whole rows while the child is missing or its bottom is past the list's
        // bottom, stopping below position 0, then rounds up to the last column of that row.
        // Example: 4 columns, last visible 13 too low, 9 fits: row 2, result 11. The result can
        // exceed the last item when that row is short.
        int lastCompletelyVisibleItemPosition = lastVisibleItemPosition;
        int loop = lastVisibleItemPosition;
        while (getChildAt(loop - firstVisibleItemPosition) == null || getViewBottomLocation(getChildAt(loop - firstVisibleItemPosition)) > getViewBottomLocation(this)) {
            loop -= mColumnCount;
            if (loop < 0) {
                break;
            }
            lastCompletelyVisibleItemPosition = loop;
        }
        lastCompletelyVisibleItemPosition = getRowNumber(lastCompletelyVisibleItemPosition) * mColumnCount + mColumnCount - 1;
        return lastCompletelyVisibleItemPosition;
    }

    public int findFirstVisibleItemPositionInScreen() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition(); // 当前第一个可见Item
        int firstCompletelyVisibleItemPosition = findFirstCompletelyVisibleItemPosition(firstVisibleItemPosition);
        int firstVisibleItemPositionInScreen = firstVisibleItemPosition == ERROR_POSITION ? ERROR_POSITION :
                findFirstVisibleItemPositionInScreen(firstVisibleItemPosition, firstCompletelyVisibleItemPosition);
        return firstVisibleItemPositionInScreen;
    }

    private int findFirstVisibleItemPositionInScreen(int firstVisibleItemPosition, int firstCompletelyVisibleItemPosition) {
        // Skips rows whose bottom is at or above the list's top, but never past the first fully
        // visible row; the result is not rounded to a row start.
        int firstVisibleItemPositionInScreen = firstVisibleItemPosition;
        int loop = firstVisibleItemPosition;
        while (getChildAt(loop - firstVisibleItemPosition) != null && getViewBottomLocation(getChildAt(loop - firstVisibleItemPosition)) <= getViewTopLocation(this)) {
            if (loop < firstCompletelyVisibleItemPosition) {
                loop += mColumnCount;
                MLog.d(TAG, "findFirstVisibleItemPositionInScreen, view is not in screen" + firstVisibleItemPosition);
                firstVisibleItemPositionInScreen = loop;
            } else {
                break;
            }
        }
        return firstVisibleItemPositionInScreen;
    }

    public int findLastVisibleItemPositionInScreen() {
        int lastVisibleItemPosition = ERROR_POSITION;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition(); // 当前第一个可见Item
        if (firstVisibleItemPosition != ERROR_POSITION) {
            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition(); // 当前最后一个可见Item
            int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition(firstVisibleItemPosition, lastVisibleItemPosition);
            lastVisibleItemPosition = findLastVisibleItemPositionInScreen(firstVisibleItemPosition, lastVisibleItemPosition, lastCompletelyVisibleItemPosition);
        }
        return lastVisibleItemPosition;
    }

    private int findLastVisibleItemPositionInScreen(int firstVisibleItemPosition, int lastVisibleItemPosition, int lastCompletelyVisibleItemPosition) {
        // Mirror of the search above: skips rows whose top is at or below the list's bottom,
        // stopping at the last fully visible row.
        int lastVisibleItemPositionInScreen = lastVisibleItemPosition;
        int loop = lastVisibleItemPosition;
        while (getChildAt(loop - firstVisibleItemPosition) != null && getViewTopLocation(getChildAt(loop - firstVisibleItemPosition)) >= getViewBottomLocation(this)) {
            if (loop > lastCompletelyVisibleItemPosition) {
                MLog.d(TAG, "findLastVisibleItemPositionInScreen, view is not in screen" + lastVisibleItemPosition);
                loop -= mColumnCount;
                lastVisibleItemPositionInScreen = loop;
            } else {
                break;
            }
        }
        return lastVisibleItemPositionInScreen;
    }

    private boolean isInBottomRow(int position) {
        // Example: 10 items, 4 columns: last row 9 / 4 = 2, so positions 8 and 9 are in it.
        int lastRow = (getAdapter().getItemCount() - 1) / mColumnCount;
        int curRow = position / mColumnCount;
        return curRow == lastRow;
    }

    private boolean isInTopRow(int position) {
        return position < mColumnCount;
    }

    /**
     * @return 总行数
     */
    public int getTotalRows(Status status) {
        // Example: 10 items, 4 columns: 9 / 4 + 1 = 3.
        return (status.itemCount - 1) / mColumnCount + 1;
    }

    private int getRowNumber(int position) { // 获得position在第几行，从零开始
        return position / mColumnCount;
    }

    private int getRowsCount(int count) { // 获得count条数据占了几行
        // Example: 9 with 4 columns gives 3; 0 gives 1, since -1 / 4 truncates to 0.
        return ((count - 1) / mColumnCount + 1);
    }

    /**
     * Decides the scroll for a normal step. Row keys scroll only when needed. A side key that
     * moves to another row scrolls like Up or Down; otherwise the current pending distance is
     * issued again, which does nothing at 0.
     */
    private boolean computeAndScroll(Status status) { // 按方向计算并滚动
        boolean result = false;
        switch (status.virtualKeyCode) {
            case VIRTUAL_KEY_CODE_NEXT_ROW:
                if (status.needScrollDown) {// 向下滚动
                    result = scrollDown(status);
                }
                break;
            case VIRTUAL_KEY_CODE_PRE_ROW:
                if (status.needScrollUp) {// 向上滚动
                    result = scrollUp(status);
                }
                break;
            case VIRTUAL_KEY_CODE_PRE_ONE:
                // Left landing on the last column means the move went back to the previous row.
                if (status.nextPosition % mColumnCount == mColumnCount - 1) {// 左移到上一行
                    if (status.needScrollUp) {// 向上滚动
                        result = scrollUp(status);
                    }
                } else {// 此方向继续滑动
                    smoothScrollBy(mLeftDistance, "move left");
                }
                break;
            case VIRTUAL_KEY_CODE_NEXT_ONE:
                // Right landing on column 0 means the move went on to the next row.
                if (status.nextPosition % mColumnCount == 0) {// 右移到下一行
                    if (status.needScrollDown) {// 向下滚动
                        result = scrollDown(status);
                    }
                } else {// 此方向继续滑动
                    smoothScrollBy(mLeftDistance, "move right");
                }
                break;
            default:
                break;
        }
        return result;
    }

    private boolean scrollUp(Status status) { // 往上滚动
        boolean result = false;
        View currentView = status.getNextChildView();
        if (currentView != null) {
            // Target in the first row: scroll so its top sits one item spacing plus the stored top
            // padding field below the list top. This replaces the pending distance instead of
            // adding to it.
            if (isInTopRow(status.nextPosition)) {
                if (canScrollUp()) {
                    int paddingTop = getItemSpaceTop() + getRecyclerPaddingTop();
                    mLeftDistance = getViewTopLocation(currentView) - getViewTopLocation(this) - paddingTop;
                    smoothScrollBy(mLeftDistance, "top");
                }

                scaleOut(currentView, status.nextPosition);
            } else {
                if (isNeedScrollToCenter()) {// 居中滚动
                    mLeftDistance = 0;
                    // Centring: the pending distance becomes item centre minus list centre, which
                    // is negative for an item above the middle.
                    mLeftDistance -= (getViewTopLocation(this) + getViewHeight(this) / 2 - (getViewTopLocation(currentView) + getViewHeight(currentView) / 2));
                } else {
                    // Otherwise one row step is added in the upward direction.
                    mLeftDistance -= (getViewHeight(currentView) + getItemSpaceTop() + getItemSpaceBottom());
                }
                smoothScrollBy(mLeftDistance, "scrollUp");
            }

            result = true;
        } else {
            Log.e(TAG, "scrollUp child is null!" + status.nextPosition);
        }
        return result;
    }

    private boolean scrollDown(Status status) { // 往下滚动
        boolean result = false;
        View currentView = status.getNextChildView();
        if (currentView != null) {
            // Target in the last row: scroll so its bottom ends one spacing plus the stored bottom
            // padding field above the list bottom.
            if (isInBottomRow(status.nextPosition)) {
                if (canScrollDown()) {
                    int paddingBottom = getItemSpaceBottom() + getRecyclerPaddingBottom();// 加上间距和paddingBottom
                    mLeftDistance = getViewBottomLocation(currentView) - getViewBottomLocation(this) + paddingBottom;
                    smoothScrollBy(mLeftDistance, "bottom");
                }
                scaleOut(currentView, status.nextPosition);
            } else {
                if (isNeedScrollToCenter()) {// 居中滚动
                    mLeftDistance = 0;
                    mLeftDistance += (getViewTopLocation(currentView) + getViewHeight(currentView) / 2 - (getViewTopLocation(this) + getViewHeight(this) / 2));
                } else {
                    mLeftDistance += (getViewHeight(currentView) + getItemSpaceTop() + getItemSpaceBottom());
                }
                smoothScrollBy(mLeftDistance, "scrollDown");
            }

            result = true;
        } else {
            Log.e(TAG, "scrollDown child is null!" + status.nextPosition);
        }
        return result;
    }

    private int getRecyclerPaddingTop() {
        return mOrientation == LinearLayoutManager.VERTICAL ? paddingTop : paddingLeft;
    }

    private int getRecyclerPaddingBottom() {
        return mOrientation == LinearLayoutManager.VERTICAL ? paddingBottom : paddingRight;
    }

    private boolean isNeedScrollToCenter() {
        // Centring applies only while at most three rows of children are attached; otherwise moves
        // fall back to row steps.
        return mScrollType == SCROLL_TYPE_ALWAYS_CENTER
                && ((getRowsCount(getChildCount()) <= 3));
    }

    private boolean isScrollOnLastEnable() {
        return mScrollType == SCROLL_TYPE_ON_LAST;
    }

    /**
     * A scroll down is needed when the target changes rows, the list can still scroll, and any of
     * these holds: the target is past the last fully visible position; outside ON_LAST mode, the
     * target's row is the last on-screen row and that row is fully visible; or centring is active
     * and the target is not in the last row.
     */
    private boolean isNeedScrollDown(Status status) {
        return (status.nextPosition > status.lastCompletelyVisibleItemPosition ||
                (!isScrollOnLastEnable() && status.nextPosition <= status.lastCompletelyVisibleItemPosition
                        && status.lastCompletelyVisibleItemPosition == status.lastVisibleItemPositionInScreen && getRowNumber(status.nextPosition) == getRowNumber(status.lastVisibleItemPositionInScreen))
                || (isNeedScrollToCenter() && getRowNumber(status.nextPosition) < getTotalRows(status) - 1))
                && getRowNumber(mPosition) != getRowNumber(status.nextPosition) && canScrollDown();
    }

    /**
     * Mirror of isNeedScrollDown for the start of the list.
     */
    private boolean isNeedScrollUp(Status status) {
        return (status.nextPosition < status.firstCompletelyVisibleItemPosition ||
                (!isScrollOnLastEnable() && status.nextPosition >= status.firstCompletelyVisibleItemPosition
                        && status.firstCompletelyVisibleItemPosition == status.firstVisibleItemPositionInScreen && getRowNumber(status.nextPosition) == getRowNumber(status.firstVisibleItemPositionInScreen))
                || (isNeedScrollToCenter() && getRowNumber(status.nextPosition) > 0))
                && getRowNumber(mPosition) != getRowNumber(status.nextPosition) && canScrollUp();
    }

    /**
     * Up right after Down with no flight; while a scroll runs, this makes move wait for it to
     * finish.
     */
    private boolean isScrollDownToUp(Status status) {
        return !isFlying && status.virtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW;
    }

    private boolean isScrollUpToDown(Status status) {
        return !isFlying && status.virtualKeyCode == VIRTUAL_KEY_CODE_NEXT_ROW
                && status.lastVirtualKeyCode == VIRTUAL_KEY_CODE_PRE_ROW;
    }

    private void saveViewLocationBeforeFly(View view) {
        // Takes the pending distance off the current position, so the saved edges hold where the
        // view will stand. Example: top at 900 with 220 pending gives 680.
        mLastViewTop = getViewTopLocation(view) - mLeftDistance;
        mLastViewBottom = mLastViewTop + getViewHeight(view);
        MLog.d(TAG, "saveViewLocationBeforeFly mLastViewTop:" + mLastViewTop);
        MLog.d(TAG, "saveViewLocationBeforeFly mLastViewBottom:" + mLastViewBottom);
    }

    private void saveViewLocationBeforeFly(int index) {
        View lastView = getChildAt(index);
        if (lastView != null) {
            saveViewLocationBeforeFly(lastView);
        } else {
            Log.e(TAG, "saveViewLocationBeforeFly view is null!");
        }
    }

    private void scrollExtraForEnd() {
        // Down: checks the first child of each row from the top. The first row whose bottom equals
        // the saved bottom is landed on at the saved column, clamped to the last child; the first
        // row whose bottom lies further down is scrolled to it, and the check repeats when that
        // scroll ends. Rows above are skipped.
        if (mLastViewBottom != -1 && mFlyDirection == DIRECTION_DOWN) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (i % mColumnCount == 0) {// 只检查每行第一个
                    View childView = getChildAt(i);
                    int bottom = getViewBottomLocation(childView);
                    MLog.d(TAG, "bottom:" + bottom);
                    MLog.d(TAG, "mLastViewBottom:" + mLastViewBottom);
                    if (isEquals(bottom, mLastViewBottom)) {// 此时的第一个已经对齐
                        int index = i + mLastColumn;
                        if (index > childCount - 1) {
                            index = childCount - 1;
                        }
                        setFinalStatus(index);
                        break;
                    } else if (bottom > mLastViewBottom + DEVIATION) {// 向下滑,补足剩余距离
                        MLog.d(TAG, "scrollExtraForEnd bottom:" + bottom);
                        MLog.d(TAG, "scrollExtraForEnd mLastViewBottom:" + mLastViewBottom);
                        mLeftDistance = bottom - mLastViewBottom;
                        smoothScrollBy(mLeftDistance, "scrollExtraForEnd down");
                        break;
                    }
                }
            }
        } else if (mLastViewTop != -1 && mFlyDirection == DIRECTION_UP) {
            // Up: scans the saved column from the last child back. A child above the saved top is
            // scrolled down to it; a child level with it is landed on.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (i % mColumnCount == mLastColumn) {
                    View childView = getChildAt(i);
                    int top = getViewTopLocation(childView);
                    MLog.d(TAG, "viewTopLocation:" + top);
                    MLog.d(TAG, "mLastViewTop:" + mLastViewTop);
                    if (top + DEVIATION < mLastViewTop) {
                        MLog.d(TAG, "scrollExtraForEnd top:" + top);
                        MLog.d(TAG, "scrollExtraForEnd mLastViewTop:" + mLastViewTop);
                        mLeftDistance = top - mLastViewTop;
                        smoothScrollBy(mLeftDistance, "scrollExtraForEnd down");
                        break;
                    } else if (isEquals(top, mLastViewTop)) {
                        setFinalStatus(i);
                        break;
                    }
                }
            }
        }
    }

    private boolean isEquals(int location, int savedLocation) {
        return Math.abs(location - savedLocation) <= DEVIATION;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {

        // Children inside the list bounds draw as usual. Others are clipped to the bounds grown by
        // the extraClip values, which limits how far past the edges items can draw, since init
        // turns off child clipping.
        final int width = getRight() - getLeft();
        final int height = getBottom() - getTop();

        boolean more;
        // 子View超出边界时，按额外的裁剪区域绘制
        if (child.getLeft() >= 0 && child.getTop() >= 0 && child.getRight() <= width && child.getBottom() <= height) {
            more = super.drawChild(canvas, child, drawingTime);
        } else {
            final int save = canvas.save();
            canvas.clipRect(-extraClipLeft, -extraClipTop, extraClipRight + width, extraClipBottom + height);
            more = super.drawChild(canvas, child, drawingTime);
            // Restores the canvas so the clip affects only this child.
            canvas.restoreToCount(save);
        }

        return more;
    }

    /**
     * Ends a flight on the child at index (a child index, not a position). mLeftDistance is zeroed
     * before the edges are saved, so they reflect where the view actually is. bindView binds the
     * views held back during the flight before the landed view is scaled out, since binding turns
     * their trick focus off.
     */
    private void setFinalStatus(int index) {
        mLeftDistance = 0;
        View view = getChildAt(index);
        if (view != null) {
            mFlyDirection = DIRECTION_NONE;
            isFlying = false;
            // The position is read from the child itself, since mPosition is not kept during a
            // flight.
            int viewPosition = getChildAdapterPosition(view);
            flowMoveTo(view, 0);
            bindView(); // 滚动停止 可以加载
            scaleOut(view, viewPosition);
            mPosition = viewPosition;
            mLastColumn = mPosition % mColumnCount;
            saveViewLocationBeforeFly(index);
            MLog.d(TAG, "setFinalStatus mPosition:" + viewPosition);
        } else {
            Log.e(TAG, "setFinalStatus view is null!");
        }
    }

    // 选中
    protected void scaleOut(View itemView, int position) {
        // frontView is updated even when nothing else happens, so drawing order follows the latest
        // candidate.
        MLog.d(TAG, "isFocus: " + isFocus + ", position: " + position + ", viewPosition: " + getChildAdapterPosition(itemView));
        frontView = itemView;
        if (itemView != null && isFocus) {
            // The view passed in and the holder found for the position can differ; then the
            // holder's view is selected and the passed view is cleared.
            ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
            if (viewHolder == null) {
                Log.w(TAG, "scaleOut. position: " + position + ", viewHolder is null.");
            }
            boolean callBacked = false;
            if (viewHolder != null && itemView != viewHolder.itemView) {
                // The R.integer.view_scale_out tag marks a view as shown selected; only
                // UTrickFocusHelper views get it set to true and have their selected state
                // changed.
                Boolean isScaledOut = (Boolean) viewHolder.itemView.getTag(R.integer.view_scale_out);
                // 尚未选中时选中 position 对应的 View
                if (isScaledOut == null || !isScaledOut) {
                    callBacked = true;
                    if (viewHolder.itemView instanceof UTrickFocusHelper) {
                        viewHolder.itemView.setSelected(true);
                        viewHolder.itemView.setTag(R.integer.view_scale_out, true);
                        ((UTrickFocusHelper) viewHolder.itemView).onTrickFocusChanged(true);
                    }
                }

                // 传入的 View 与 position 不对应时取消其选中
                Boolean isItemViewScaledOut = (Boolean) itemView.getTag(R.integer.view_scale_out);
                if ((isItemViewScaledOut == null || isItemViewScaledOut) && itemView instanceof UTrickFocusHelper) {
                    itemView.setSelected(false);
                    itemView.setTag(R.integer.view_scale_out, false);
                    ((UTrickFocusHelper) itemView).onTrickFocusChanged(false);
                }
            } else {
                Boolean isScaledOut = (Boolean) itemView.getTag(R.integer.view_scale_out);
                // 尚未选中时选中
                if (isScaledOut == null || !isScaledOut) {
                    callBacked = true;
                    if (itemView instanceof UTrickFocusHelper) {
                        itemView.setSelected(true);
                        itemView.setTag(R.integer.view_scale_out, true);
                        ((UTrickFocusHelper) itemView).onTrickFocusChanged(true);
                    }
                }
            }
            // 选中
            if (callBacked && mOnItemFocusListener != null) {
                // The focus listener is called when the tag was not yet true, so for views that
                // are not UTrickFocusHelper it fires on every call.
                mOnItemFocusListener.onItemFocus(this, itemView, position);
            }
            invalidate();
        } else {
            Log.w(TAG, "scaleOut, view is null: " + (itemView == null) + ", isFocus: " + isFocus);
        }
    }

    protected void selectView(View view, int position) {
        view.setSelected(true);
    }

    // 离开选中
    private void scaleIn(View preView, int position) {
        // Mirror of scaleOut without a callback. It clears the tag on the holder's view, and on
        // the passed view when the two differ; selected state and trick focus change only for
        // UTrickFocusHelper views.
        MLog.d(TAG, debugText + " scaleIn pos: " + position + ", viewPosition: " + getChildAdapterPosition(preView));
        if (preView == null) {
            Log.w(TAG, "scaleIn. position: " + position + ", scaleIn view is null.");
        } else {
            ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
            if (viewHolder == null) {
                Log.w(TAG, "scaleIn. position: " + position + ", viewHolder is null.");
            }
            if (viewHolder != null && viewHolder.itemView != preView) {
                Boolean isNeedScaleIn = (Boolean) viewHolder.itemView.getTag(R.integer.view_scale_out);
                // 如果为空或为真，则置为false
                if (isNeedScaleIn == null || isNeedScaleIn) {
                    viewHolder.itemView.setTag(R.integer.view_scale_out, false);
                    if (viewHolder.itemView instanceof UTrickFocusHelper) {
                        viewHolder.itemView.setSelected(false);
                        ((UTrickFocusHelper) viewHolder.itemView).onTrickFocusChanged(false);
                    }
                }

                // 传入的 View 与 position 不对应时也取消其选中
                Boolean isPreViewNeedScaleIn = (Boolean) preView.getTag(R.integer.view_scale_out);
                if (isPreViewNeedScaleIn == null || isPreViewNeedScaleIn) {
                    preView.setTag(R.integer.view_scale_out, false);
                    if (preView instanceof UTrickFocusHelper) {
                        preView.setSelected(false);
                        ((UTrickFocusHelper) preView).onTrickFocusChanged(false);
                    }
                }
            } else {
                Boolean isNeedScaleIn = (Boolean) preView.getTag(R.integer.view_scale_out);
                // 如果为空或为真，则置为false
                if (isNeedScaleIn == null || isNeedScaleIn) {
                    preView.setTag(R.integer.view_scale_out, false);
                    if (preView instanceof UTrickFocusHelper) {
                        preView.setSelected(false);
                        ((UTrickFocusHelper) preView).onTrickFocusChanged(false);
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Hook called by deleteView for the item leaving the selection; by default it only clears the
     * selected state.
     */
    protected void leaveView(View view, int position) {
        view.setSelected(false);
    }

    /**
     * Public RecyclerView scroll on the orientation's axis, used when the reflective flinger call
     * is unavailable or fails.
     */
    private void smoothScrollBy2(int distance) {
        MLog.d(TAG, "smoothScrollBy2:" + distance);
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            smoothScrollBy(0, distance);
        } else {
            smoothScrollBy(distance, 0);
        }
    }

    private void smoothScrollBy(int leftDistance, int duration, String from) {
        MLog.d(TAG, "smoothScrollBy<<<" + from + ">>>" + leftDistance);
        // A zero distance starts nothing, so issuing an empty pending distance again has no
        // effect.
        if (leftDistance == 0) {
            return;
        }
        if (mSmoothScrollMethod == null || mViewFlinger == null) {
            smoothScrollBy2(leftDistance);
        } else {
            try {
                if (mOrientation == LinearLayoutManager.VERTICAL) {
                    // Calls the flinger directly, so the computed duration and the shared
                    // decelerating interpolator apply.
                    mSmoothScrollMethod.invoke(mViewFlinger, 0, leftDistance, duration, mInterpolator);
                } else {
                    mSmoothScrollMethod.invoke(mViewFlinger, leftDistance, 0, duration, mInterpolator);
                }
            } catch (Exception e) {
                e.printStackTrace();
                smoothScrollBy2(leftDistance);
            }
        }
    }

    private void smoothScrollBy(int distance, String from) {
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Duration comes from computeScrollDuration with zero velocity, so only the distance
            // and the list size decide it.
            smoothScrollBy(distance, computeScrollDuration(0, distance, 0, 0), from);
        } else {
            smoothScrollBy(distance, computeScrollDuration(distance, 0, 0, 0), from);
        }
    }

    private int computeScrollDuration(final int dx, final int dy, final int vx, final int vy) {
        final int absDx = Math.abs(dx);
        final int absDy = Math.abs(dy);
        // The larger axis picks the container size; callers move along one axis only.
        final boolean horizontal = (absDx > absDy);
        final int velocity = (int) Math.sqrt(vx * vx + vy * vy);
        final int delta = (int) Math.sqrt(dx * dx + dy * dy);
        final int containerSize = horizontal ? getWidth() : getHeight();
        final int halfContainerSize = containerSize / 2;
        final float distanceRatio = Math.min(1.f, 1.f * delta / containerSize);
        final float distance = halfContainerSize + halfContainerSize * distanceInfluenceForSnapDuration(distanceRatio);

        final int duration;
        // Callers here pass zero velocity, so the else branch applies: (distance / size + 1) * 300
        // ms. Example: size 1000 and distance 500 give 450 ms; 7000 gives 2400, capped to 2000.
        if (velocity > 0) {
            duration = MAX_MULTIPLE_SPEED * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            final float absDelta = (float) (horizontal ? absDx : absDy);
            duration = (int) (((absDelta / containerSize) + 1) * 300);
        }
        final int computeDuration = Math.min(duration, 2000);
        MLog.d(TAG, "duration:" + computeDuration);
        return computeDuration;
    }

    private float distanceInfluenceForSnapDuration(float f) {
        // A ratio from 0 to 1 becomes the sine of about -0.236 to 0.236 radians; only the velocity
        // branch uses it.
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    /**
     * 设置items之间间隙
     */
    public void setItemSpaces(int left, int top, int right, int bottom) {
        // Only the first call takes effect; later calls are ignored because the decoration already
        // holds the Rect.
        if (mSpacesRect == null) {
            mSpacesRect = new Rect(left, top, right, bottom);
            addItemDecoration(new SpacesItemDecoration(mSpacesRect));
        }
    }

    /**
     * Gives each item the shared spacing Rect as offsets, plus edge padding on the first and last
     * rows and columns when any stored padding value is non-zero.
     */
    private class SpacesItemDecoration extends ItemDecoration {

        private Rect rect;

        public SpacesItemDecoration(Rect rect) {
            this.rect = rect;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.left = rect.left;
            outRect.top = rect.top;
            outRect.right = rect.right;
            outRect.bottom = rect.bottom;
            if (paddingLeft != 0 || paddingRight != 0 || paddingTop != 0 || paddingBottom != 0) {
                int childPostion = parent.getChildAdapterPosition(view);
                // 设置padding
                int count = getAdapter().getItemCount();
                int clunmCount = Math.min(mColumnCount, count);
                if (mOrientation == LinearLayoutManager.VERTICAL) {
                    // 第一排添加top
                    if (childPostion < clunmCount) {
                        outRect.top += paddingTop;
                    }
                    // 第一列添加left
                    if (childPostion % clunmCount == 0) {
                        outRect.left += paddingLeft;
                    }
                    // 最后一列添加right
                    if (childPostion % clunmCount == clunmCount - 1) {
                        outRect.right += paddingRight;
                    }
                    // 最后一排添加padding bottom
                    if (childPostion >= getRowsCount(count, clunmCount) * clunmCount - clunmCount) {
                        outRect.bottom += paddingBottom;
                    }
                } else {
                    // 第一排添加left
                    if (childPostion < clunmCount) {
                        outRect.left += paddingLeft;
                    }
                    // 第一列添加top
                    if (childPostion % clunmCount == 0) {
                        outRect.top += paddingTop;
                    }
                    // 最后一列添加bottom
                    if (childPostion % clunmCount == clunmCount - 1) {
                        outRect.bottom += paddingBottom;
                    }
                    // 最后一排添加padding right
                    if (childPostion >= getRowsCount(count, clunmCount) * clunmCount - clunmCount) {
                        outRect.right += paddingRight;
                    }
                }
            }
        }

        private int getRowsCount(int count, int column) {
            return ((count - 1) / column + 1); // get rows
        }
    }

    /**
     * Returns the value set by setNumColumns, not the layout manager's span count.
     */
    public int getNumColumns() {
        return mNumColumns;
    }

    private static final class MetroItemAnimator extends DefaultItemAnimator {
        public MetroItemAnimator() {
        }

        @Override
        public boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
            // 避免删除后,出现scale
            newHolder.itemView.setScaleX(oldHolder.itemView.getScaleX());
            // The new holder takes over the old holder's scale, so a changed item keeps its
            // selected size.
            newHolder.itemView.setScaleY(oldHolder.itemView.getScaleY());
            return super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
        }
    }
}
