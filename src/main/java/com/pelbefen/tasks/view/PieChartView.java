package com.pelbefen.tasks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the slices it is given as a ring, each slice taking its share of the total; the centre is
 * filled with backgroundColor.
 */
public class PieChartView extends View {

    public int backgroundColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final List<Slice> slices = new ArrayList<>();

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The label is not drawn; the slice's share is value over the sum of all values.
     */
    public void addSlice(String label, double value, int color) {
        slices.add(new Slice(value, color));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double total = 0;
        for (Slice slice : slices)
            total += Math.max(slice.value, 0);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (total <= 0 || size <= 0)
            return;

        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left, top, left + size, top + size);

        // Slices start at twelve o'clock and run clockwise.
        float start = -90f;
        for (Slice slice : slices) {
            float sweep = (float) (360d * Math.max(slice.value, 0) / total);
            paint.setColor(slice.color);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }

        paint.setColor(backgroundColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), size * 0.3f, paint);
    }

    private static class Slice {
        final double value;
        final int color;

        Slice(double value, int color) {
            this.value = value;
            this.color = color;
        }
    }
}
