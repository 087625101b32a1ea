/*
 * Draws a progress indicator as a colour fill with a wavy edge inside a clipped rectangle, or a
 * solid colour with an icon in its place. WaveView holds one child LayerView that paints the path
 * built by WavePathMaker. onMeasure sizes the wave from the view width and makes the child nine
 * half-waves wide. Progress sets the child's Y through computeY, while a repeating ObjectAnimator
 * drives setWaveX, which slides the child left. Fill type and direction together choose both the
 * child's 180 degree rotation and the Y formula. While doNothing is set, dispatchDraw draws
 * nothing and stops the animators; the progress and icon setters clear the flag and reset sets it
 * again.
 */
package com.sky.shadowui.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.sky.shadowui.R;

public class WaveView extends ViewGroup {

    public static final int FILL_TYPE_COVER = 0;
    public static final int FILL_TYPE_UNCOVER = 1;

    public static final int FILL_DIRECTION_BOTTOM_UP = 0;
    public static final int FILL_DIRECTION_TOP_DOWN = 1;

    private static final String TAG = WaveView.class.getSimpleName();

    private static final int DEFAULT_PROGRESS_MAX   = 100;
    private static final int DEFAULT_WAVE_SPEED_DURATION = 3000;
    /**
     * The child layer is this many half-waves wide. The wave animation moves it by 8 of them,
     * leaving one spare half-wave beyond the visible part.
     */
    private static final int HALF_WIDTH_COUNT = 9;
    private WavePathMaker pathMaker;

    private LayerView layerView = null;
    private Paint layerPaint = new Paint();
    private float waveX = 0;
    /**
     * The view width equals 2 * 0.86 half-waves, so about 0.86 of one full wave period is visible
     * at a time.
     */
    private float waveRatio = 0.86f;
    private ObjectAnimator waveAnimator = null;
    private ObjectAnimator progressAnimator = null;

    private int fillDirection = FILL_DIRECTION_TOP_DOWN;
    private int fillType = FILL_TYPE_UNCOVER;

    private int progressMax = DEFAULT_PROGRESS_MAX;
    private int progress = 0;
    private int fillColor = 0;

    private Drawable iconDrawable = null;
    private int iconWidth = 0;
    private int iconHeight = 0;

    private float roundRadius = 0;
    private Path roundPath = new Path();

    private int waveSpeedDuration = DEFAULT_WAVE_SPEED_DURATION;

    /**
     * While true, dispatchDraw stops all animation and draws nothing at all, not even the fill
     * colour.
     */
    private boolean doNothing = true;

    private static class Point {
        public final float x;
        public final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Builds the wave region path. P0..P3 are the start, control and end points
     * of the bezier curve for one half wave, scaled by the density ratio.
     */
    private static class WavePathMaker {
        private final Point P0, P1, P2, P3; // See above docs.
        private float cycleHalfWidth = 0;  // half of a wave period.
        /**
         * A cubic curve from y 0 through two controls at -20 back to 0 peaks at 0.375 * -20 * 2 =
         * -15 at its middle. So 15.5, scaled by the same ratio, is just enough to cover the crest.
         */
        private static final float HALF_AMPLITUDE = 15.5f;
        /**
         * This is the y of the bottom edge of the filled region. onMeasure sets it to the view
         * height plus one half amplitude.
         */
        private float regionHeight = 0;

        /**
         * One Path object is reused and refilled on every draw, so callers must not keep the
         * returned path across calls.
         */
        private Path path = new Path();
        private Context context = null;

        public WavePathMaker(Context context) {
            P0 = new Point(0, 0);
            P1 = new Point(P0.x + 100, -20);
            P2 = new Point(P0.x + 200, -20);
            P3 = new Point(P0.x + 300, 0);
            this.context = context;
        }

        public float getRegionHeight() {
            return regionHeight;
        }

        public void setRegionHeight(float height) {
            this.regionHeight = height;
        }

        public float getHalfAmplitude() {
            return HALF_AMPLITUDE * calculateDensityRatio();
        }

        public void setCycleHalfWidth(float width) {
            this.cycleHalfWidth = width;
        }

        public float getCycleHalfWidth() {
            return this.cycleHalfWidth;
        }

        public float calculateDensityRatio(){
            // Example: cycleHalfWidth 500 gives 500/300, about 1.67; cycleHalfWidth comes from the
            // measured width, so it already follows the screen. This is 0 until setCycleHalfWidth
            // is called, which also makes getHalfAmplitude 0.
            return cycleHalfWidth / (P3.x - P0.x);
        }

        public Path generateWaveRegionPath(){
            path.setFillType(Path.FillType.EVEN_ODD);// for overlay effect
            path.reset();
            // Only the scaled copies change. P0..P3 stay in their base units of 300 per half-wave.
            float ratio = calculateDensityRatio();
            Point p0 = new Point(P0.x * ratio, P0.y * ratio);
            Point p1 = new Point(P1.x * ratio, P1.y * ratio);
            Point p2 = new Point(P2.x * ratio, P2.y * ratio);
            Point p3 = new Point(P3.x * ratio, P3.y * ratio);
            // wave use path to make a strange shape via overlaying
            // there had 2 points which use to skew.
            float x0 = 0, y0 = regionHeight;

            // SUPPRESS CHECKSTYLE
            path.moveTo(x0+p0.x, y0+p0.y); // <- P
            // This first contour is only a vertical line from the bottom left to the origin, so it
            // encloses no area of its own.
            path.lineTo(p0.x, p0.y); // <- P0

            // This equals cycleHalfWidth, so the wrap in setWaveX keeps the phase.
            float cycleWidth = p3.x - p0.x;
            float offset = 0;

            // for each half cycle
            for(int i = 0; i < HALF_WIDTH_COUNT; i++) {
                // Even half-waves bulge upward into negative y, above the rectangle closed below.
                // Under even-odd fill they add crests to it.
                if(i % 2 == 0) {
                    offset = i * cycleWidth;
                    // normal sin cycle
                    path.moveTo(p0.x+offset, p0.y);// <- P0

                    path.cubicTo(p1.x+offset, p1.y,
                                 p2.x+offset, p2.y,
                                 p3.x+offset, p3.y);//<- P3

                } else {
                    // Odd half-waves are drawn backwards from (i+1)*w to i*w with y negated, so
                    // they bulge downward into the rectangle. Even-odd fill cuts them out as
                    // troughs.
                    offset = (i+1) * cycleWidth;
                    // sin flip 180 and move width 2 * cycle
                    path.moveTo(p0.x+offset, p0.y);// <- P0

                    path.cubicTo(offset-p1.x, -p1.y,
                                 offset-p2.x, -p2.y,
                                 offset-p3.x, p3.y);//<- P3
                }
            }

            // The last pass is i = 8, which is even, so offset is 8*w here. This line runs down
            // from x = 9*w, the full layer width set in onMeasure.
            path.lineTo(p3.x+offset, regionHeight);
            path.lineTo(p0.x, regionHeight); // <- P0
            path.lineTo(p0.x, p0.y); // <- P0
            path.close();
            return path;
        }
    };

    /**
     * A full-size child that only paints the wave region. Its X and Y are moved by WaveView to
     * animate the wave and show progress.
     */
    private class LayerView extends View {

        public LayerView(Context context){
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            int layerId = canvas.save();

            // Shifts the path down by one half amplitude so the crests, which reach -15*ratio,
            // stay inside the layer. For example, a ratio of 500/300 gives about 25.8 px.
            canvas.translate(0, pathMaker.getHalfAmplitude());
            canvas.drawPath(pathMaker.generateWaveRegionPath(), layerPaint);
            canvas.restoreToCount(layerId);
        }
    }


    @SuppressWarnings("unused")
    public WaveView(@NonNull Context context) {
        super(context);
        initUI();

    }

    @SuppressWarnings("unused")
    public WaveView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Attributes are read before initUI, which applies fillColor and fillType to the paint and
        // the rotation.
        initAttrs(attrs);
        initUI();
    }

    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WaveView);
        initTypedArray(typedArray);
        typedArray.recycle();
    }

    /**
     * Shared by the XML constructor and setStyle. Any value missing from the array falls back to
     * the defaults shown here.
     */
    private void initTypedArray(TypedArray typedArray) {
        progressMax = typedArray.getInt(R.styleable.WaveView_progressMax, DEFAULT_PROGRESS_MAX);
        progress = typedArray.getInt(R.styleable.WaveView_progress, 0);

        fillType = typedArray.getInt(R.styleable.WaveView_fillType, FILL_TYPE_UNCOVER);
        fillDirection = typedArray.getInt(R.styleable.WaveView_fillDirection, FILL_DIRECTION_TOP_DOWN);
        fillColor = typedArray.getColor(R.styleable.WaveView_fillColor, 0);

        iconDrawable = typedArray.getDrawable(R.styleable.WaveView_icon);
        iconWidth = typedArray.getDimensionPixelSize(R.styleable.WaveView_iconWidth, 0);
        iconHeight = typedArray.getDimensionPixelSize(R.styleable.WaveView_iconHeight, 0);

        roundRadius = typedArray.getDimensionPixelSize(R.styleable.WaveView_roundRadius, 0);

        waveSpeedDuration = typedArray.getInt(R.styleable.WaveView_waveSpeedDuration, DEFAULT_WAVE_SPEED_DURATION);
    }

    private void initUI() {
        pathMaker = new WavePathMaker(getContext());
        layerView = new LayerView(getContext());
        // Needs layerView to exist already, and reads the fillType and fillDirection loaded from
        // attributes.
        checkRotationState();

        // These zero sizes are never used for sizing, because onMeasure measures the child itself
        // with exact specs.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        addView(layerView, params);

        layerPaint.setAntiAlias(true);
        layerPaint.setColor(fillColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels the infinitely repeating wave animator, which would otherwise keep running after
        // the view leaves the window.
        reset();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a measured width of 860 gives 860 / 1.72 = 500 px per half-wave. The half
        // amplitude then becomes 15.5 * 500/300, about 25.8.
        pathMaker.setCycleHalfWidth(getMeasuredWidth() / (2f * waveRatio));
        pathMaker.setRegionHeight(getMeasuredHeight() + pathMaker.getHalfAmplitude());

        // The child is made 9 half-waves wide, 4500 px in the example, far wider than the view so
        // it can slide left.
        int resultWidthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (pathMaker.getCycleHalfWidth() * HALF_WIDTH_COUNT),
                                                                 MeasureSpec.EXACTLY);
        // The child's height is the view height plus two half amplitudes, one for the crests above
        // and one for the shift in LayerView.onDraw.
        int resultHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (pathMaker.getRegionHeight() + pathMaker.getHalfAmplitude()), MeasureSpec.EXACTLY);
        layerView.measure(resultWidthMeasureSpec, resultHeightMeasureSpec);

        roundPath.reset();
        // The rounded outline used by dispatchDraw to clip when roundRadius is above 0.
        roundPath.addRoundRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), roundRadius, roundRadius, Path.Direction.CW);

        if(iconDrawable != null) {
            iconDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child is laid out at 0,0, so the values given to setX and setY act directly as its
        // offsets.
        layerView.layout(0, 0, layerView.getMeasuredWidth(), layerView.getMeasuredHeight());
        // Runs only after a size is known. It re-places the layer for the new height and rebuilds
        // the animator for the new half-wave width.
        if(changed && pathMaker.getCycleHalfWidth()>0) {
            refreshProgressY();
            if(this.waveAnimator != null) {
                this.waveAnimator.cancel();
            }
            checkWaveAnimator(true);
        }
    }

    /**
     * Builds and starts the endless wave animation unless drawing is off, an icon is shown, or one
     * is already running and the layout is unchanged.
     */
    private void checkWaveAnimator(boolean layoutChanged) {
        if(doNothing) {
            ; /* do nothing */
        } else if(iconDrawable != null) {
            ; /* don't need to show wave effect. */
        } else  if(!layoutChanged &&
           (this.waveAnimator != null && this.waveAnimator.isRunning())) {
            ; /* don't need to build again */
        } else {
            if(this.waveAnimator != null) {
                this.waveAnimator.cancel();
            }
            // Starting from the current phase means a rebuild does not make the wave jump. The
            // animator then travels 8 half-waves each cycle, within the 9 the layer spans.
            float from = mod(waveX, 4 * pathMaker.getCycleHalfWidth());
            PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("waveX",
                    from,
                    ( HALF_WIDTH_COUNT -1) * pathMaker.getCycleHalfWidth() + from);
            this.waveAnimator = ObjectAnimator.ofPropertyValuesHolder(WaveView.this, holderX);
            this.waveAnimator.setDuration(waveSpeedDuration);
            // Infinite repeats keep the wave moving until cancelAnimators or reset.
            this.waveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            this.waveAnimator.setRepeatMode(ObjectAnimator.RESTART);
            this.waveAnimator.setInterpolator(new LinearInterpolator());
            this.waveAnimator.start();
        }
    }

    /**
     * The fields are nulled so later running checks treat both animations as absent.
     */
    private void cancelAnimators() {
        if(progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if(waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
    }

    @SuppressWarnings("unused")
    public void setStyle(int resId) {
        TypedArray styleAttrs = getResources().obtainTypedArray(resId);
        initTypedArray(styleAttrs);
        styleAttrs.recycle();
        layerPaint.setColor(fillColor);
        checkRotationState();
        refreshProgressY();
        requestLayout();
        invalidate();
    }

    @Override
    public void dispatchDraw(@NonNull Canvas canvas) {
        if(doNothing) {
            cancelAnimators();
            return;
        }
        // The clip keeps the wide, shifted child layer from painting outside this view's bounds.
        int saved = canvas.save();
        if(roundRadius > 0) {
            canvas.clipPath(roundPath);
        }  else {
            canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        // SUPPRESS CHECKSTYLE
        if(iconDrawable != null) {
            drawIcon(canvas);
        } else {
            super.dispatchDraw(canvas);
        }
        canvas.restoreToCount(saved); //pop

    }

    private void drawIcon(@NonNull Canvas canvas) {
        canvas.drawColor(fillColor);
        // With both sizes set, the icon is drawn at that size and centred. Example: a 200x100 view
        // and a 40x40 icon give an offset of (80, 30). Otherwise it keeps the full-view bounds set
        // in onMeasure.
        if(iconWidth > 0 && iconHeight > 0) {
            iconDrawable.setBounds(0, 0, iconWidth, iconHeight);

            int saved2 = canvas.save();
            int tranX = (getMeasuredWidth() - iconWidth) / 2;
            int tranY = (getMeasuredHeight() - iconHeight) / 2;
            canvas.translate(tranX, tranY);
            iconDrawable.draw(canvas);
            canvas.restoreToCount(saved2);
        } else {
            iconDrawable.draw(canvas);
        }
        // Called on every icon draw, so no wave or progress animation keeps running while an icon
        // is shown.
        cancelAnimators();
    }

    @SuppressWarnings("unused")
    public void setIconResourceStyle(int resId) {
        TypedArray typedArray = getContext().obtainStyledAttributes(resId, R.styleable.WaveView);
        iconWidth = typedArray.getDimensionPixelSize(R.styleable.WaveView_iconWidth, 0);
        iconHeight = typedArray.getDimensionPixelSize(R.styleable.WaveView_iconHeight, 0);
        iconDrawable = typedArray.getDrawable(R.styleable.WaveView_icon);

        typedArray.recycle();

        doNothing = false;
        // onMeasure gives the icon its full-view bounds when no size is set.
        requestLayout();
        if(iconDrawable != null) invalidate();
    }

    @SuppressWarnings("unused")
    public void setIconResource(int resId, int iconWidth, int iconHeight) {
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        // On newer platform levels the drawable is resolved against the context's theme.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            iconDrawable = getResources().getDrawable(resId, getContext().getTheme());
        } else {
            iconDrawable = getResources().getDrawable(resId);
        }

        doNothing = false;
        // onMeasure gives the icon its full-view bounds when no size is set.
        requestLayout();
        if(iconDrawable != null) invalidate();
    }

    /**
     * Only a real change re-rotates the layer and re-places it, because computeY depends on both
     * fillType and fillDirection.
     */
    public void setFillType(int fillType) {
        if(this.fillType != fillType) {
            this.fillType = fillType;
            invalidate();
            checkRotationState();
            refreshProgressY();
        }
    }

    public void setFillDirection(int fillDirection) {
        if(this.fillDirection != fillDirection) {
            this.fillDirection = fillDirection;
            invalidate();
            checkRotationState();
            refreshProgressY();
        }
    }

    private void checkRotationState() {
        // These two combinations need the wave edge at the bottom of the layer, so it is turned
        // 180 degrees; the others keep it upright.
        if(FILL_TYPE_UNCOVER == fillType &&
           fillDirection == FILL_DIRECTION_BOTTOM_UP)
            layerView.setRotation(180);
        else if(fillType == FILL_TYPE_COVER &&
           fillDirection == FILL_DIRECTION_TOP_DOWN)
            layerView.setRotation(180);
        else
            layerView.setRotation(0);
    }

    public int getProgressMax() {
        return progressMax;
    }

    public void setProgressMax(int progressMax) {
        // The maximum is kept at least 1 so the division in computeY never divides by zero.
        progressMax = Math.max(1, progressMax);
        if(this.progressMax != progressMax) {
            this.progressMax = progressMax;
            // Progress is clamped down so the ratio stays at most 1 under the new maximum.
            this.progress = Math.min(progressMax, this.progress);
            refreshProgressY();
        }
    }

    /**
     * If a progress animation is running, it is aimed at the new target; otherwise the layer jumps
     * straight there.
     */
    private void refreshProgressY() {
        if(progressAnimator != null && progressAnimator.isRunning()) {
            progressToYSmoothly(computeY(progress));
        } else {
            progressToYImmediately(computeY(progress));
        }
    }

    @SuppressWarnings("unused")
    public void startProgress(int progress) {
        // reset also clears any icon and cancels both animators, so the new wave animator below
        // always gets built.
        reset();
        // Negative values are taken as their absolute value, so -30 acts as 30. The result is
        // capped at progressMax.
        this.progress = Math.min(Math.abs(progress), progressMax);
        doNothing = false;
        progressToYImmediately(computeY(Math.min(progressMax, Math.abs(progress))));
        checkWaveAnimator(false);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        doNothing = false;
        // Example: with a max of 100, both -150 and 150 become 100. The layer moves only if the
        // clamped value differs from the current one.
        progress = Math.min(progressMax, Math.abs(progress));
        if(this.progress != progress) {
            this.progress = progress;
            progressToYSmoothly(computeY(this.progress));
            checkWaveAnimator(false);
        }
    }

    private void progressToYImmediately(float y) {
        layerView.setY(y);
    }

    private void progressToYSmoothly(float y) {
        // Nothing animates before the first measure. In that case onLayout later places the layer
        // through refreshProgressY.
        if(y != layerView.getY() && getMeasuredHeight() != 0) {
            if(progressAnimator != null) {
                progressAnimator.cancel();
            }
            progressAnimator = ObjectAnimator.ofFloat(layerView, "y",
                                                      layerView.getY(), y);

            progressAnimator.setDuration(100);
            progressAnimator.start();
        }

    }

    /**
     * Maps progress to the layer's Y for each fill type and direction, using the measured height H
     * and the half amplitude A. Example: H 400 and ratio 0.25 give 0.75*400 - 2A for cover
     * bottom-up.
     */
    private float computeY(int progress) {
        float ratio = (float) progress / progressMax;
        if(fillType == FILL_TYPE_COVER) {
            if(fillDirection == FILL_DIRECTION_BOTTOM_UP) {
                return (1 - ratio) * getMeasuredHeight() - pathMaker.getHalfAmplitude() * 2;
            } else if(FILL_DIRECTION_TOP_DOWN == fillDirection) {
                // The layer starts a full height above the view at 0 progress and reaches 0 at
                // full progress. It is rotated, so its wave edge is at the bottom.
                return -(1f - ratio) * getMeasuredHeight();
            }
        }

        if(FILL_TYPE_UNCOVER == fillType) {
            if(fillDirection == FILL_DIRECTION_BOTTOM_UP) {
                // Unlike the other cases, this one moves the layer up, to -H - 2A at full
                // progress.
                return -ratio * getMeasuredHeight() - pathMaker.getHalfAmplitude() * 2;
            } else if(FILL_DIRECTION_TOP_DOWN == fillDirection) {
                // align to top when 0; align to bottom when 1
                return ratio * getMeasuredHeight();
            }
        }
        // Any fillType or fillDirection outside the two constants each ends up here, and the layer
        // stays at Y 0.
        Log.w(TAG, "computeY unkown fillType: " + fillType + " or fillDirection: " + fillDirection);
        return 0; // default
    }

    public float getWaveX() {
        return waveX;
    }

    public void setWaveX(float waveX) {
        // Wrapping at 4 half-waves, which is two full periods, keeps the value small without a
        // visible jump. The layer moves left by that amount.
        this.waveX = mod(waveX, 4 * pathMaker.getCycleHalfWidth());
        layerView.setX(-this.waveX);
    }

    /**
     * Truncates the quotient toward zero, so a negative num gives a negative result; for example,
     * mod(2500, 2000) is 500. If n is 0 the product k * n is 0, so num comes back unchanged.
     */
    private float mod(float num, float n) {
        float m = 0;
        int k = (int) (num / n);
        m = num - k * n;
        return m;
    }

    public void reset() {
        // After this, dispatchDraw draws nothing until a progress or icon setter clears doNothing
        // again.
        cancelAnimators();
        layerView.setX(0);
        layerView.setY(0);
        doNothing = true;
        progress = 0;
        iconDrawable = null;
        invalidate();
    }

    public float getRealPx(float px) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int mScreenWidth = dm.widthPixels;
        int mScreenHeight = dm.heightPixels;
        int base = 1920;
        float offx;
        // Scales by the longer screen side over 1920. Example: a 2560x1440 screen gives 1.333, so
        // 30 becomes 40.
        offx = Math.max(mScreenWidth,mScreenHeight)/(float)base;
        return offx*px;
    }


}
