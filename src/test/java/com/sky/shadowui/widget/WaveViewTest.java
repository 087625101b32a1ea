package com.sky.shadowui.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sky.shadowui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static com.sky.shadowui.widget.FocusLookTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WaveView filled to progress / progressMax from its XML attributes, in a 200x400 view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WaveViewTest {

    @Test
    public void fillsToProgressFromAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout host = new LinearLayout(activity);
        activity.setContentView(host);
        WaveView cover = new WaveView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress, "25")
                .addAttribute(R.attr.progressMax, "50")
                .addAttribute(R.attr.fillType, "cover")
                .addAttribute(R.attr.fillDirection, "topDown")
                .addAttribute(R.attr.fillColor, "#ff00ff00")
                .addAttribute(R.attr.roundRadius, "10px")
                .build());
        WaveView uncover = new WaveView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress, "25").build());
        host.addView(cover, 200, 400);
        host.addView(uncover, 200, 400);
        idle();

        // covering from the top, the wave layer comes down (turned over) to half of the height
        View layer = cover.getChildAt(0);
        assertEquals(-200f, layer.getY(), 0.01f);
        assertEquals(180f, layer.getRotation(), 0f);
        // uncovering from the top: 25 of the default maximum 100 leaves the top quarter
        assertEquals(100f, uncover.getChildAt(0).getY(), 0.01f);
        assertEquals(0f, uncover.getChildAt(0).getRotation(), 0f);

        // nothing is drawn until a progress is started; frames come only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        assertFalse(draw(cover).contains("path"));
        cover.startProgress(40);
        assertEquals(-80f, layer.getY(), 0.01f);
        String ops = draw(cover);
        assertTrue(ops, ops.contains("clipPath") && ops.contains("path#ff00ff00"));

        // the wave keeps sliding sideways, and the layer keeps covering the view
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // the first frame starts it
        float x = layer.getX();
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(layer.getX() + " then " + x, layer.getX() != x && layer.getX() <= 0
                    && layer.getX() + layer.getWidth() >= cover.getWidth());
            x = layer.getX();
        }

        // the drawn wave spans the layer's nine half widths, so wrapping at four keeps its phase
        RectF wave = new RectF();
        layer.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(wave, true);
            }
        });
        assertEquals(layer.getWidth(), wave.right, 1f);
    }

    @Test
    public void restylingAfterLayoutTakesEffect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout host = new LinearLayout(activity);
        activity.setContentView(host);
        WaveView wave = new WaveView(styled(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress, "25")
                .addAttribute(R.attr.fillType, "cover")
                .addAttribute(R.attr.fillDirection, "topDown")
                .addAttribute(R.attr.fillColor, "#ff0000ff")
                .build()), null);
        host.addView(wave, 200, 400);
        idle();
        View layer = wave.getChildAt(0);

        // turned over to cover from the top, and back upright to uncover from the top
        wave.setFillType(WaveView.FILL_TYPE_COVER);
        assertEquals(180f, layer.getRotation(), 0f);
        wave.setFillType(WaveView.FILL_TYPE_UNCOVER);
        assertEquals(0f, layer.getRotation(), 0f);

        // a style covering from the top in blue: turned over, a quarter down, drawn blue
        wave.startProgress(10);
        wave.setStyle(1);
        assertEquals(180f, layer.getRotation(), 0f);
        assertEquals(-300f, layer.getY(), 0.01f);
        String ops = draw(wave);
        assertTrue(ops, ops.contains("path#ff0000ff"));

        // an icon set without a size after layout fills the view
        idle();
        wave.setIconResource(android.R.color.black, 0, 0);
        idle();
        ops = draw(wave);
        assertTrue(ops, ops.contains("R0,0,200,400"));
    }

    /** Context whose array resources, as setStyle reads them, hold the given attributes. */
    private static Context styled(Context base, AttributeSet style) {
        Resources own = base.getResources();
        Resources resources = new Resources(own.getAssets(), own.getDisplayMetrics(),
                own.getConfiguration()) {
            @Override
            public TypedArray obtainTypedArray(int id) {
                return base.obtainStyledAttributes(style, R.styleable.WaveView);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    private static String draw(View view) {
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.toString();
    }
}
