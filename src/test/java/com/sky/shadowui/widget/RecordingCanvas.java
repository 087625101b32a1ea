/*
 * Records a short token for each overridden call in ops and returns them from toString. Tests can
 * then check drawing with substring matches such as " T-10,-4 R0,0,120,64".
 */
package com.sky.shadowui.widget;

import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Canvas without a bitmap that writes down the calls the widgets' own drawing makes: translations,
 * rectangles, nine-patches, paths (with their paint colour), path clips and text.
 */
class RecordingCanvas extends Canvas {
    final StringBuilder ops = new StringBuilder();

    @Override
    public void translate(float dx, float dy) {
        // Offsets are cast to int, so any fractional part of a translation is dropped.
        ops.append(" T").append((int) dx).append(',').append((int) dy);
    }

    @Override
    public void drawRect(Rect r, Paint paint) {
        ops.append(" R").append(r.left).append(',').append(r.top).append(',')
                .append(r.right).append(',').append(r.bottom);
    }

    @Override
    public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
        // Only the destination size is kept, which is the value the shadow tests compare.
        ops.append(" P").append(dst.width()).append('x').append(dst.height());
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        // The colour is written as unsigned ARGB hex, so opaque green 0xff00ff00 gives
        // "path#ff00ff00".
        ops.append(" path#").append(Integer.toHexString(paint.getColor()));
    }

    @Override
    public boolean clipPath(Path path) {
        ops.append(" clipPath");
        // Reports a non-empty clip without applying one, so drawing after the clip still runs and
        // is recorded.
        return true;
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        ops.append(" '").append(text).append('\'');
    }

    @Override
    public String toString() {
        return ops.toString();
    }
}
