package com.sky.shadowui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewAgency;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sky.shadowui.R;
import com.sky.shadowui.focus.DebugHelper;
import com.sky.shadowui.focus.FocusHelper;
import com.sky.shadowui.focus.ShadowHelper;

/**
 * This view is simple to work as a {@link SimpleDraweeView}.
 * <br>
 * It themself support focus animation and trick focus control via {@link UTrickFocusHelper}
 */
public class USimpleDraweeView extends SimpleDraweeView
    implements FocusActiveExtender, UTrickFocusHelper {
  private static final String TAG = USimpleDraweeView.class.getSimpleName();

  private int trickFlags = 0;                                   // inner trick focus status flags
  /**
   * This stays empty until the first trick focus change captures a state set.
   */
  private int[] trickDrawableState = EMPTY_STATE_SET; // self-made drawable state, used in trick focus mode

  private DebugHelper debugHelper = new DebugHelper(this);    // helper to enable or disable self debug
  private FocusHelper focusHelper = new FocusHelper(this);    // helper serve as self focus function
  private ShadowHelper shadowHelper = new ShadowHelper(this); // helper to draw shadow when self be focused

  private String debugText = "";    // content to distinguish different instances of self

  public USimpleDraweeView(Context context) {
    super(context);
    init();
  }

  public USimpleDraweeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
    init();
  }

  public USimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  @TargetApi(21)
  public USimpleDraweeView(final Context context, final AttributeSet attrs, final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initAttributes(attrs);
  }

  public USimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context, hierarchy);
    init();
  }

  private void init() {
  }

  /**
   * Initialize self with specify {@link AttributeSet}.
   * <br>
   * Attributes can be found in package declare name, this method will initialize
   * {@link DebugHelper}, {@link FocusHelper}, {@link ShadowHelper} and self
   * {@link USimpleDraweeView}.
   *
   * @param attrs {@link AttributeSet} which can initialize self.
   */
  private void initAttributes(final AttributeSet attrs) {
    debugHelper.initAttributeSet(
        USimpleDraweeView.class.getSimpleName(), attrs, R.styleable.USimpleDraweeView);
    focusHelper.initAttributeSet(
        USimpleDraweeView.class.getSimpleName(), attrs, R.styleable.USimpleDraweeView);
    shadowHelper.initAttributeSet(
        USimpleDraweeView.class.getSimpleName(), attrs, R.styleable.USimpleDraweeView);

    TypedArray array = getContext()
        .obtainStyledAttributes(attrs, R.styleable.USimpleDraweeView);

    // getString() returns null when the attribute is not set, so debugText and the helpers may
    // receive null.
    this.debugText = array.getString(R.styleable.USimpleDraweeView_debugText);
    setDebugText(debugText);

    // The TypedArray must be recycled after the last read and not used afterwards.
    array.recycle();
  }

  /**
   * Initialize self with a custom style, including debug, focus and shadow.
   *
   * @param resId style resource id.
   */
  public void setUStyle(int resId) {
    debugHelper.initStyle(
        USimpleDraweeView.class.getSimpleName(), resId, R.styleable.USimpleDraweeView);
    focusHelper.initStyle(
        USimpleDraweeView.class.getSimpleName(), resId, R.styleable.USimpleDraweeView);
    shadowHelper.initStyle(
        USimpleDraweeView.class.getSimpleName(), resId, R.styleable.USimpleDraweeView);
  }

  /**
   * Initialize self focus function with a custom style.
   *
   * @param resId style resource id.
   */
  public void setFocusStyle(int resId) {
    focusHelper.initStyle(
        USimpleDraweeView.class.getSimpleName(), resId, R.styleable.USimpleDraweeView);
  }

  /**
   * Initialize self shadow function with a custom style.
   *
   * @param resId style resource id.
   */
  public void setShadowStyle(int resId) {
    shadowHelper.initStyle(
        USimpleDraweeView.class.getSimpleName(), resId, R.styleable.USimpleDraweeView);
  }

  @Override
  protected void onLayout(final boolean changed,
      final int left, final int top, final int right, final int bottom) {
    // The shadow is set up after super so it sees the final bounds.
    super.onLayout(changed, left, top, right, bottom);

    // initialize shadow parameters
    shadowHelper.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onFocusChanged(
      boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    focusHelper.onFocusChanged(gainFocus);
  }

  /**
   * In trick focus mode this returns a copy of the captured trick state instead of one built from
   * the real focus flag. The copy keeps the cached snapshot from being changed by callers.
   */
  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // very easy here, just force use self's drawable state when in trick focus mode
    int[] drawableState;
    if (isTrickFocused()) {
      if (trickDrawableState != null) {
        // The trailing extraSpace slots stay zero for callers to fill. For example, a snapshot of
        // 3 states with extraSpace 2 gives an array of 5.
        drawableState = new int[trickDrawableState.length + extraSpace];
        System.arraycopy(trickDrawableState, 0, drawableState, 0, trickDrawableState.length);
      } else {
        // A null snapshot still yields an array of the requested extra size.
        drawableState = new int[extraSpace];
      }
    } else {
      drawableState = super.onCreateDrawableState(extraSpace);
    }
    return drawableState;
  }

  /**
   * The shadow helper is told before super passes the new state on to the drawables.
   */
  @Override
  protected void drawableStateChanged() {
    // notify helper that drawable state has changed
    shadowHelper.onDrawableStateChange();

    super.drawableStateChanged();
  }

  /* ------------------------------------------------------------------------------------------ */

  /**
   * Debug methods below.
   *
   * @see com.sky.shadowui.widget.USimpleDraweeView#debugText
   */

  /**
   * This method can change self debugText directly, always be used to distinguish uniqueness of
   * different instances of self.
   *
   * @param debugText content we wanna change.
   */
  public void setDebugText(String debugText) {
    this.debugText = debugText;

    debugHelper.setDebugText(debugText);
    focusHelper.setDebugText(debugText);
    shadowHelper.setDebugText(debugText);
  }

  /**
   * Enable or disable debug drawing of self.
   *
   * @param enable enable debugging or not.
   */
  public void setEnableDebugDrawing(boolean enable) {
    debugHelper.setEnableDrawing(enable);
  }

  /* ------------------------------------------------------------------------------------------ */

  @Override
  protected void onDraw(Canvas canvas) {
    // A shadow drawn on the ground goes first, so the image covers it. Otherwise it is painted
    // over the image. Debug drawing always comes last so it stays on top.
    if (shadowHelper.isDrawOnGround()) {
      shadowHelper.onDraw(canvas);
      super.onDraw(canvas);
      debugHelper.onDraw(canvas);
    } else {
      super.onDraw(canvas);
      shadowHelper.onDraw(canvas);
      debugHelper.onDraw(canvas);
    }
  }

  /* ------------------------------------------------------------------------------------------ */

  /**
   * Default overdraw methods below.
   */

  @Override
  public int getExtendLeft() {
    // This is the overdraw past the left edge once the shadow margin is scaled about the centre.
    // For example, width 200, marginLeft 10 and scale 1.1 give (10 + 100) * 1.1 - 100 = 21.
    float halfWidth = getMeasuredWidth() / 2f;
    float extendLeft = (shadowHelper.marginLeft + halfWidth) * focusHelper.interimScaleX - halfWidth;
    return Math.round(extendLeft);
  }

  @Override
  public int getExtendTop() {
    // The same centre-scaled formula, applied to height, the top margin and the vertical scale.
    float halfHeight = getMeasuredHeight() / 2f;
    float extendTop = (shadowHelper.marginTop + halfHeight) * focusHelper.interimScaleY - halfHeight;
    return Math.round(extendTop);
  }

  @Override
  public int getExtendRight() {
    float halfWidth = getMeasuredWidth() / 2f;
    float extendRight = (shadowHelper.marginRight + halfWidth) * focusHelper.interimScaleX - halfWidth;
    return Math.round(extendRight);
  }

  @Override
  public int getExtendBottom() {
    float halfHeight = getMeasuredHeight() / 2f;
    float extendBottom = (shadowHelper.marginBottom + halfHeight) * focusHelper.interimScaleY - halfHeight;
    return Math.round(extendBottom);
  }

  /* ------------------------------------------------------------------------------------------ */

  /**
   * Trick Focus interface methods below.
   *
   * @see UTrickFocusHelper#onTrickFocusChanged(boolean)
   * @see UTrickFocusHelper#isTrickFocused()
   */

  @Override
  public void onTrickFocusChanged(boolean focused) {
    // bit 2 marks the trick focused state
    if (focused) {
      // The flag is set before the drawable state is rebuilt, so isTrickFocused() already reports
      // the new value when refreshDrawableState() calls onCreateDrawableState().
      trickFlags |= 2;
    } else {
      trickFlags &= ~2;
    }

    // remember the real focus state of this view
    boolean oldFocusValue = isFocused();
    // temporarily switch the view's focus flag to the trick focus state
    ViewAgency.setFocusFlag(this, focused);

    // acquire the drawable state that matches the switched focus flag
    trickDrawableState = super.onCreateDrawableState(0);

    // restore the real focus flag
    ViewAgency.setFocusFlag(this, oldFocusValue);

    // notify Helper that focus state have changed
    focusHelper.onFocusChanged(focused);

    // This must run after trickDrawableState is captured. The focus flag is briefly switched to
    // the trick value so that super.onCreateDrawableState() builds the matching state set. The
    // real flag is restored before anything else reads it.
    refreshDrawableState();
    invalidate();
  }

  @Override
  public boolean isTrickFocused() {
    return (trickFlags & 2) != 0;
  }

}
