/*
 * Draws a bar one page wide that follows a ViewPager's scroll position, and turns taps and drags
 * on the bar into page changes. The view registers itself as the pager's page-change listener.
 * Scroll callbacks update currentPage and positionOffset, which onDraw turns into the bar's left
 * edge, and each callback is passed on to an optional outside listener. A touch that moves past
 * the paging touch slop fake-drags the pager. A tap in the outer third on either side steps one
 * page in that direction. Only currentPage is kept across saved instance state.
 */
package com.pelbefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import androidx.core.view.MotionEventCompat;
import unnamed.PageChangeListener;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

/**
 * Draws a line to indicate the current page in a ViewPager.
 */
public class UnderlinePagerIndicatorView extends View implements PageChangeListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentPage;
    private float positionOffset;
    /**
     * The pager's last reported scroll state; onPageSelected moves the bar only while this is
     * idle.
     */
    private int scrollState;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The active pointer's x at the last point a drag delta was measured from.
     */
    private float lastMotionX = -1.f;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean isDragging;

    /**
     * The paging touch slop in pixels; horizontal movement beyond this starts a drag.
     */
    private final int touchSlop;

    public UnderlinePagerIndicatorView(Context context) {
        this(context, null);
    }

    public UnderlinePagerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinePagerIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The bar colour is transparent unless the selectedColor attribute is set.
        int defaultSelectedColor = UiUtils.getColorCompat(context, android.R.color.transparent);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicatorView, defStyle, 0);
        setSelectedColor(styledAttributes.getColor(R.styleable.UnderlinePageIndicatorView_selectedColor, defaultSelectedColor));

        // android:background is read from the same styled attributes and applied only when
        // present.
        Drawable background = styledAttributes.getDrawable(R.styleable.UnderlinePageIndicatorView_android_background);
        if (background != null) {
            setBackground(background);
        }
        styledAttributes.recycle();

        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    @Override
    public void onPageSelected(int position) {
        // only follow the selection directly while the pager is idle
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While the pager scrolls, this callback drives the bar, and offsets from 0 to 1 slide it
        // toward the next page.
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.scrollState = state;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Sets up the indicator view with a ViewPager.
     *
     * @param viewPager The view pager
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != viewPager) {
            // An adapter is required because onDraw and onTouchEvent read its count. The check
            // runs only when a different pager is passed in.
            if (viewPager.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }

            this.viewPager = viewPager;
            this.viewPager.addOnPageChangeListener(this);
            invalidate();
        }
    }

    /**
     * Moves the bar directly, even when no pager is set.
     */
    public void setCurrentItem(final int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        currentPage = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void invalidateIndicator() {
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        paint.setColor(selectedColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }

        // requireNonNull throws if the adapter has been removed since setViewPager.
        final int count = Objects.requireNonNull(viewPager.getAdapter()).getCount();
        if (count == 0) {
            return;
        }

        // If the page count has dropped below the current index, this snaps to the last page.
        // setCurrentItem invalidates the view, so the bar is drawn on the next pass.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int width = getWidth() - paddingLeft - getPaddingRight();
        // Example: 400 px inner width and 4 pages give pageWidth 100. With currentPage 1 and
        // offset 0.25, the bar spans from paddingLeft + 125 to paddingLeft + 225, over the full
        // height inside the vertical padding.
        final float pageWidth = width / (1f * count);

        final float left = paddingLeft + ((currentPage + positionOffset) * pageWidth);
        final float right = left + pageWidth;
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Base View handling, such as a click listener, takes precedence; only events it leaves
        // unhandled reach the paging logic.
        boolean overallHandled = super.onTouchEvent(ev);
        if (overallHandled) return true;

        // A null view pager should never be set to currentItem or we will throw an exception
        final ViewPager viewPager = this.viewPager;
        if (viewPager == null || Objects.requireNonNull(viewPager.getAdapter()).getCount() == 0) {
            return false;
        }

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The first pointer becomes the tracked one, and its x is the start point for
                // measuring drag distance.
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastMotionX = ev.getX();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // An up or cancel with no drag counts as a tap. Example with width 300: half is
                // 150 and a sixth is 50, so a tap left of 100 goes back, right of 200 goes
                // forward, and the middle third falls through. A cancel in an outer third returns
                // true without changing the page.
                if (!isDragging) {
                    final int count = viewPager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = (float) width / 2.0f;
                    final float sixthWidth = (float) width / 6.0f;

                    if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
                        if ((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage - 1);
                        }
                        return true;
                    } else if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)) {
                        if ((action & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage + 1);
                        }
                        return true;
                    }
                }

                // Clears the drag state and ends any fake drag so the pager settles on a page.
                isDragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, activePointerIndex);
                final float deltaX = x - lastMotionX;

                if (!isDragging) {
                    // Before the slop is crossed, deltaX is measured from the down position,
                    // because lastMotionX is not updated until dragging starts.
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                if (isDragging) {
                    lastMotionX = x;
                    // beginFakeDrag returns false while the user is dragging the pager itself, and
                    // the move is then dropped.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new pointer takes over as the active one, so later deltas start from its x.
                final int index = MotionEventCompat.getActionIndex(ev);
                lastMotionX = MotionEventCompat.getX(ev, index);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    // When the active pointer lifts, whichever of the first two pointers remains
                    // becomes active, and lastMotionX is reread from it.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState produced by onSaveInstanceState, or the cast fails.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        currentPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    /**
     * Stores currentPage after View's own state. The parcel constructor reads it back in the same
     * order that writeToParcel writes it.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * The Parcelable framework uses this to rebuild saved states from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
