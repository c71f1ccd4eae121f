/*
 * Shrinks a text view's font one pixel at a time until the text fits on one line of the view's
 * width. The size stays between a floor and a ceiling. The ceiling is the text size the view had
 * when it was built, and the floor is 16 px; both can be changed later. Each fit starts again from
 * the ceiling. A fit runs on text changes, width changes and every measure pass, so the size can
 * grow back when the text gets shorter or the view gets wider.
 */
package com.pelbefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.DebugLog;

public class AutoScaleTextView extends AppCompatTextView {

    /**
     * Both sizes are in pixels. maxTextSize is where every fit starts, and minTextSize is the
     * smallest size a fit sets.
     */
    private float minTextSize, maxTextSize;

    public AutoScaleTextView(Context context) {
        super(context);
        initTextSizes();
    }

    public AutoScaleTextView(Context context, AttributeSet set) {
        super(context, set);
        initTextSizes();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // getWidth() is 0 before the first layout, so this call does nothing then, and the size is
        // set later by onMeasure or onSizeChanged.
        fitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        // Only the width affects the fit, so changes to the height alone are skipped.
        if (width != oldWidth) {
            fitText(this.getText().toString(), width);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        try {
            fitText(this.getText().toString(), parentWidth);
        } catch (NullPointerException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
    }

    private void initTextSizes() {
        // getTextSize() returns pixels, which matches the COMPLEX_UNIT_PX sizes that fitText sets.
        this.maxTextSize = this.getTextSize();//default
        this.minTextSize = 16;
    }

    /**
     * Example: ceiling 40, floor 16, text 300 px wide at size 40, 200 px available. The sizes
     * tried are 39, 38 and so on, until measureText is at most 200, or until the size reaches 16
     * even if the text still overflows.
     */
    private void fitText(final String s, final int width) {
        if (0 < width) {
            try {
                int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
                float textSize = maxTextSize;
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                while (textSize > minTextSize) {
                    // getPaint() measures at the size set on the previous pass, which is why
                    // setTextSize runs before each new measure.
                    if (this.getPaint().measureText(s) <= availableWidth) {
                        break;
                    }
                    textSize--;
                    // Once the size reaches the floor, the loop ends before its own setTextSize
                    // call, so the call after the loop applies the clamped size.
                    if (textSize <= minTextSize) {
                        textSize = minTextSize;
                        break;
                    }
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            } catch (IndexOutOfBoundsException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
            }
        }
    }

    public float getMinTextSize() {
        return this.minTextSize;
    }

    /**
     * The setters do not refit the text; a new limit takes effect at the next fit.
     */
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return this.maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
}
