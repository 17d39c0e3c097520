/*
 * Draws a fixed ring plus a progress arc in one onDraw pass. setProgress stores the sweep and
 * invalidates, and onDraw recomputes the geometry from the current size and padding on each draw.
 */
package com.fennevo.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc of setProgress degrees (0-360) drawn clockwise from the top.
 */
public class ProgressWheel extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setColor(0xFFDDDDDD);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setColor(0xFF1E88E5);
    }

    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke scales with the ring: a 120x100 view with no padding gives size 100 and a
        // stroke of about 8.33.
        float stroke = size / 12f;
        mRimPaint.setStrokeWidth(stroke);
        mBarPaint.setStrokeWidth(stroke);
        // Centres the square in the padded area and insets it by half the stroke, so the stroke's
        // outer edge meets the square. In the example left is 10 + 4.17 = 14.17 and top is 4.17,
        // so the bounds run from about 14.17 to 105.83 across and 4.17 to 95.83 down.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        mBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // A start angle of -90 is twelve o'clock, so a progress of 90 sweeps clockwise to three
        // o'clock.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
    }
}
