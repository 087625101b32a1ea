/*
 * Drives three focusable widget classes through real focus, trick focus and style changes, and
 * reads the result from their scale, drawable state, recorded drawing calls and
 * FocusActiveExtender overdraw extents. Each test adds views to a shared LinearLayout host that
 * also holds a focusable view, other, which is used to take focus away. The static idle advances
 * the main looper clock, so zoom animations finish and posted work runs before anything is
 * asserted. The last test gives the focus, shadow and debug helpers a styleable that lacks their
 * attributes and expects their defaults.
 */
package com.sky.shadowui.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sky.shadowui.R;
import com.sky.shadowui.focus.DebugHelper;
import com.sky.shadowui.focus.FocusHelper;
import com.sky.shadowui.focus.ShadowHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The focus look of UFrameLayout, URelativeLayout and USimpleDraweeView, read from
 * layout attributes and styles, shown on real focus and on trick focus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FocusLookTest {
    private Activity activity;
    private LinearLayout host;
    /**
     * Focusable sibling that takes focus away, so that each view's unfocused look can be checked.
     */
    private View other;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // USimpleDraweeView is a Fresco drawee, and Fresco must be initialized before one is
        // created.
        Fresco.initialize(activity);
        host = new LinearLayout(activity);
        other = new View(activity);
        other.setFocusable(true);
        host.addView(other, 10, 10);
        activity.setContentView(host);
    }

    static void idle() {
        // One second of looper time is well past the 100 ms zoomInDuration set in the first test,
        // so zooms have ended before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View[] views(AttributeSet attrs) {
        return new View[] {new UFrameLayout(activity, attrs), new URelativeLayout(activity, attrs),
                new USimpleDraweeView(activity, attrs)};
    }

    private <T extends View> T attach(T view) {
        view.setFocusable(true);
        // Every attached view is 100x50, the size from which the shadow and overdraw numbers below
        // are derived.
        host.addView(view, 100, 50);
        idle();
        return view;
    }

    private static String draw(View view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.toString();
    }

    private static boolean focusedState(View view) {
        // Trick focus cannot be read through isFocused, so the focused look is checked in the
        // drawable state instead.
        for (int state : view.getDrawableState()) {
            if (state == android.R.attr.state_focused) return true;
        }
        return false;
    }

    @Test
    public void zoomAndShadowFromLayoutAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.finalScaleX, "1.2")
                .addAttribute(R.attr.finalScaleY, "1.5")
                .addAttribute(R.attr.zoomInDuration, "100")
                .addAttribute(R.attr.shadow_margin, "10px")
                .addAttribute(R.attr.shadow_marginTop, "4px")
                .addAttribute(R.attr.shadow_image, "#ff000000")
                .build();
        for (View view : views(attrs)) {
            attach(view).requestFocus();
            idle();
            assertEquals(1.2f, view.getScaleX(), 1e-4f);
            assertEquals(1.5f, view.getScaleY(), 1e-4f);
            other.requestFocus();
            idle();
            assertEquals(1f, view.getScaleX(), 0f);
            assertEquals(1f, view.getScaleY(), 0f);
            // 10 px past the left, right and bottom edges of the 100x50 view, 4 px past the top
            String ops = draw(view);
            // The rect is 100 + 10 + 10 = 120 wide and 50 + 4 + 10 = 64 high, drawn after a
            // translate by the left and top margins and followed by the translate back.
            assertTrue(ops, ops.contains(" T-10,-4 R0,0,120,64 T10,4"));
        }
        // the drawee's overdraw: each margin zoomed about the centre on its own axis
        FocusActiveExtender drawee = (FocusActiveExtender) host.getChildAt(3);
        // Half the width, 50, plus the 10 px margin gives 60; zoomed by 1.2 that is 72, so 22 px
        // are drawn past the left edge.
        assertEquals(Math.round(60 * 1.2f - 50), drawee.getExtendLeft());
        // Top: (25 + 4) * 1.5 = 43.5, minus 25 is 18.5, rounded to 19; the bottom below gives (25
        // + 10) * 1.5 - 25 = 27.5, rounded to 28.
        assertEquals(Math.round(29 * 1.5f - 25), drawee.getExtendTop());
        assertEquals(Math.round(35 * 1.5f - 25), drawee.getExtendBottom());
    }

    @Test
    public void stylesSetInCode() {
        // Eight dp converted to pixels for the current density, the margin the UFocusTile style is
        // expected to give the shadow.
        int margin = Math.round(8 * activity.getResources().getDisplayMetrics().density);

        UFrameLayout frame = attach(new UFrameLayout(activity));
        frame.setFocusStyle(R.style.UFocusTile);
        frame.requestFocus();
        idle();
        assertEquals(1.1f, frame.getScaleX(), 1e-4f);
        // Only the focus style has been set so far, so no nine-patch is drawn.
        assertFalse(draw(frame).contains("P"));
        // read after layout: the shadow is sized to the view at once
        frame.setShadowStyle(R.style.UFocusTile);
        // The patch is shifted by the margin on the left and top, and its size is the view's size
        // plus the margin on both sides.
        assertTrue(draw(frame).contains(" T-" + margin + ",-" + margin + " P" + (100 + 2 * margin)
                + "x" + (50 + 2 * margin)));

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.debugText, "tile").build();
        USimpleDraweeView drawee = attach(new USimpleDraweeView(activity, attrs));
        drawee.setEnableDebugDrawing(true);
        // Trick focus is set without real focus, so the debug text must report focus false and
        // isTrickFocus() true.
        drawee.onTrickFocusChanged(true);
        String ops = draw(drawee);
        assertTrue(ops, ops.contains("'tile, focus: false'") && ops.contains("'isTrickFocus(): true'"));
        drawee.setUStyle(R.style.UFocusTile);
        // the zoom about the centre pushes the shadow further out: (8 + 50) * 1.1 - 50
        assertEquals(Math.round((margin + 50) * 1.1f - 50), drawee.getExtendLeft());
        assertEquals(Math.round((margin + 25) * 1.1f - 25), drawee.getExtendBottom());
    }

    @Test
    public void trickFocusShowsTheFocusedLookWithoutFocus() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.finalScaleX, "1.2").build();
        for (View view : views(attrs)) {
            // All three classes are cast to UTrickFocusHelper, so each of them must implement it.
            UTrickFocusHelper trick = (UTrickFocusHelper) attach(view);
            trick.onTrickFocusChanged(true);
            idle();
            assertTrue(trick.isTrickFocused());
            assertTrue(focusedState(view));
            assertFalse(view.isFocused());
            assertEquals(1.2f, view.getScaleX(), 1e-4f);

            trick.onTrickFocusChanged(false);
            idle();
            assertFalse(focusedState(view));
            assertEquals(1f, view.getScaleX(), 0f);

            // real focus is left as it was
            view.requestFocus();
            // Clearing trick focus while the view holds real focus must leave its focused state
            // set.
            trick.onTrickFocusChanged(false);
            assertTrue(view.isFocused());
            assertTrue(focusedState(view));
            // Moves focus away so that the next view in the loop starts unfocused.
            other.requestFocus();
        }
    }

    /** A view class without the look attributes, such as WaveView, reads as if none were set. */
    @Test
    public void aClassWithoutTheAttributesReadsAsUnset() {
        View view = attach(new View(activity));
        String name = WaveView.class.getSimpleName();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.progress, "3").build();
        DebugHelper debug = new DebugHelper(view);
        // The WaveView styleable lacks the focus, shadow and debug attributes, so each helper must
        // fall back to its defaults.
        debug.initAttributeSet(name, attrs, R.styleable.WaveView);
        debug.setEnableDrawing(true);
        RecordingCanvas canvas = new RecordingCanvas();
        debug.onDraw(canvas);
        // Even with debug drawing enabled, nothing is drawn, because no debug text was read.
        assertEquals("", canvas.toString());

        FocusHelper focus = new FocusHelper(view);
        focus.initAttributeSet(name, attrs, R.styleable.WaveView);
        assertEquals(1f, focus.finalScaleX, 0f);
        assertEquals(1f, focus.interimScaleY, 0f);
        ShadowHelper shadow = new ShadowHelper(view);
        shadow.initAttributeSet(name, attrs, R.styleable.WaveView);
        assertEquals(0, shadow.marginTop);
    }
}
