/*
 * Keeps a copy of the latest waveform and, on each draw, joins consecutive samples with line
 * segments around the vertical middle. The points buffer is kept between draws and only ever
 * grows.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform it is fed (unsigned 8-bit samples, 128 = silence) as lines across its width.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private float[] points;

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Clears the last waveform; drawing goes on with the next one fed.
     */
    public void start() {
        waveform = null;
        // invalidate must run on the UI thread, whereas setWaveform uses postInvalidate, which
        // works from any thread, such as a capture callback's.
        invalidate();
    }

    public void setWaveform(byte[] bytes) {
        // The copy lets the caller reuse its buffer without changing what is drawn.
        waveform = bytes.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once into a local, so a waveform swapped in mid-draw can't mix two captures.
        byte[] bytes = waveform;
        if (bytes == null || bytes.length < 2) {
            return;
        }
        // n samples give n - 1 segments of four floats each (x0, y0, x1, y1); the buffer is
        // reallocated only when too small.
        if (points == null || points.length < (bytes.length - 1) * 4) {
            points = new float[(bytes.length - 1) * 4];
        }
        float width = getWidth();
        float middle = getHeight() / 2f;
        for (int i = 0; i < bytes.length - 1; i++) {
            points[i * 4] = width * i / (bytes.length - 1);
            // With height 100 (middle 50), sample 0 gives 50 + 128 * 50 / 128 = 100, the bottom
            // edge, and 255 gives about 0.4, near the top.
            points[i * 4 + 1] = middle - ((bytes[i] & 0xFF) - 128) * middle / 128;
            points[i * 4 + 2] = width * (i + 1) / (bytes.length - 1);
            points[i * 4 + 3] = middle - ((bytes[i + 1] & 0xFF) - 128) * middle / 128;
        }
        canvas.drawLines(points, 0, (bytes.length - 1) * 4, paint);
    }
}
