/*
 * Sizes itself to the bold 14sp text it holds and draws that text from the top-left padding
 * corner. setStamp sets the text and the colour. The constructor calls it with empty text and type
 * 2, so the paint has a colour before the first draw.
 */
package com.pelbefen.tasks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelbefen.tasks.coda.R;

import unnamed.UiUtils;

/**
 * Stamp on a task row or task screen: draws its text in the colour of the action state, type 0 a
 * negative action, 1 a positive one, 2 neutral or pending.
 */
public class StampView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public StampView(Context context) {
        this(context, null);
    }

    public StampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        paint.setFakeBoldText(true);
        setStamp("", 2);
    }

    public void setStamp(String text, int type) {
        this.text = text == null ? "" : text;
        // Type 0 is red and type 1 green; any other value, 2 included, falls to grey.
        int color = type == 0 ? R.color.red : type == 1 ? R.color.green : R.color.grey65;
        paint.setColor(UiUtils.getColorCompat(getContext(), color));
        // The measured size depends on the text, so a new layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ascent is negative, so paddingTop minus ascent places the baseline low enough for the
        // tallest glyph to start at the top padding. With 10px padding and an ascent of -13, the
        // baseline is at y 23.
        canvas.drawText(text, getPaddingLeft(), getPaddingTop() - paint.getFontMetrics().ascent, paint);
    }
}
