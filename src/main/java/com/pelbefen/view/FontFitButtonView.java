/*
 * Picks a button text size so the text fits on one line within the button's share of the width. If
 * the text is too wide at the maximum size, a binary search between 2 px and the maximum finds the
 * largest size that fits, and the result is never set below the minimum. Otherwise, the size the
 * button had at construction is restored. The width is divided by the parent LinearLayout's weight
 * sum. onMeasure refreshes that sum before fitting, so fits triggered by onTextChanged or
 * onSizeChanged use the value from the last measure.
 */
package com.pelbefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelbefen.tasks.coda.R;

public class FontFitButtonView extends Button {

    private float originalTextSize;
    /**
     * Set in onMeasure and used as the divisor in getTextAreaWidth.
     */
    private int weightSum;
    /**
     * A copy of the button's paint for trial measurements, so that trial sizes never change the
     * drawn text.
     */
    private Paint measurePaint;
    /**
     * Default sizes in pixels, replaced by the maxTextSize and minTextSize attributes when the
     * layout provides them.
     */
    private int minTextSize = 45;
    private int maxTextSize = 56;


    public FontFitButtonView(Context context) {
        super(context);
        initPaint();
    }

    public FontFitButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontFitButtonView, 0, 0);
        maxTextSize = a.getDimensionPixelSize(
                R.styleable.FontFitButtonView_maxTextSize, maxTextSize);
        minTextSize = a.getDimensionPixelSize(
                R.styleable.FontFitButtonView_minTextSize, minTextSize);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = this.getMeasuredHeight();
        weightSum = getWeightSum();

        fitText(getText().toString(), parentWidth);
        // The button takes the full width the spec allows, whatever width super measured.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        fitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        if (width != oldWidth || height != oldHeight) {
            fitText(this.getText().toString(), width);
        }
    }

    private void initPaint() {
        measurePaint = new Paint();
        measurePaint.set(this.getPaint());
        originalTextSize = this.getTextSize();
    }

    private int getWeightSum() {
        // The parent must be a LinearLayout or the cast fails. A missing parent, or a rounded
        // weight sum of 0 or less, gives 1. Example: weightSum 3.0 gives 3, and a 600 px width
        // gives 200 px per share.
        LinearLayout parentLayout = (LinearLayout) this.getParent();
        int weight = -1;
        if (parentLayout != null) {
            weight = Math.round(parentLayout.getWeightSum());
        }
        return (weight > 0 ? weight : 1);
    }

    private void fitText(final String text, final int width) {
        if (0 < width && !text.isEmpty()) {
            int textAreaWidth = getTextAreaWidth(width);
            if (textAreaWidth > 2) {
                float lower;
                measurePaint.set(this.getPaint());
                measurePaint.setTextSize(maxTextSize);

                // Text that already fits at the maximum gets the original size, not the maximum.
                if (measurePaint.measureText(text) > textAreaWidth) {
                    // binary search between 2 and the maximum text size
                    float upper = maxTextSize;
                    lower = 2;
                    // The search stops once the gap is 0.5px or less, or as soon as the upper
                    // bound reaches minTextSize; the result is then raised to the minimum.
                    while (((upper - lower) > 0.5) && !(upper <= minTextSize)) {
                        // Example: maximum 56, minimum 45, text fits up to about 30. Middle 29
                        // fits, so lower becomes 29. Middle 42.5 is too wide, so upper becomes
                        // 42.5, which is at or below 45, and the loop stops. The result is max(29,
                        // 45) = 45.
                        float middle = (upper + lower) / 2;
                        measurePaint.setTextSize(middle);
                        // The test is strictly less than, so a size whose text exactly fills the
                        // width becomes the new upper bound.
                        if (measurePaint.measureText(text) < textAreaWidth) {
                            lower = middle;
                        } else {
                            upper = middle;
                        }
                    }
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, max(lower, minTextSize));
                } else {
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
                }
            }
        }
    }

    private int getTextAreaWidth(final int width) {
        // Example: width 600, weightSum 3, padding 10 on each side gives 200 - 20 = 180.
        return (width / weightSum) - this.getPaddingLeft() - this.getPaddingRight();
    }

    private float max(final float currentLength, final float minText) {
        return minText > currentLength ? minText : currentLength;
    }
}
