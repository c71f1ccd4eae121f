/*
 * Lets a list row be dragged when the touch goes down right of the drag icon's left edge. The
 * row's drawing is copied into a bitmap and shown as a floating image in its own window, which
 * follows the finger vertically. On release, the drop listener gets the start and end adapter
 * positions. The fields dragPosition, dragOffset, dragLeft and dragImage carry state from
 * ACTION_DOWN through the moves to the final event. createDragView and removeDragView add and
 * remove the window view, and the drag listener hears when the copy is attached, moved and
 * detached.
 */
package com.pelbefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import unnamed.AdapterDataSource;
import unnamed.ListItemListener;
import com.pelbefen.tasks.coda.R;

public class DragAndDropListView extends ListView {

    private ImageView dragImage;
    private AdapterDataSource dropListener;
    private ListItemListener dragListener;
    /**
     * The adapter position under the finger at ACTION_DOWN, or INVALID_POSITION if no row was
     * there.
     */
    private int dragPosition;
    /**
     * The fixed x position of the floating image for the whole drag.
     */
    private int dragLeft;
    /**
     * Subtracted from the touch y to place the image. It is the finger's offset inside the row,
     * minus the gap between the raw screen y and the view y.
     */
    private int dragOffset;
    /**
     * While this is set, ListView's own scrolling and click handling never see the events.
     */
    private boolean dragging;

    public DragAndDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(AdapterDataSource dropListener) {
        this.dropListener = dropListener;
    }

    public void setDragListener(ListItemListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int xRaw = (int) ev.getRawX();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Both views are looked up on every touch event; a missing one, as in a list with no
        // rows, leaves its location at 0.
        final int[] xDragIcon = new int[2];
        final int[] xText = new int[2];
        View icon = findViewById(R.id.listSingleLineIcon);
        View text = findViewById(R.id.listSingleLineText);
        if (icon != null) icon.getLocationOnScreen(xDragIcon);
        if (text != null) text.getLocationOnScreen(xText);

        // Returning true during a drag keeps the rest of the gesture coming to this view.
        boolean ret = true;

        // a touch going down right of the drag icon's left edge starts a drag
        if (ev.getAction() == MotionEvent.ACTION_DOWN && xRaw > xDragIcon[0]) {
            dragging = true;
        }
        if (!dragging) {
            ret = super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragPosition = pointToPosition(x, y);
                if (dragPosition != INVALID_POSITION) {
                    int itemNumber = dragPosition - getFirstVisiblePosition();
                    // Example: row top 100, touch y 130 gives 30. If the raw y is 330, the list
                    // sits 200 px lower on screen, so dragOffset is 30 - 200 = -170. The image y
                    // is then 130 + 170 = 300, which is the row's top in screen coordinates.
                    dragOffset = y - getChildAt(itemNumber).getTop();
                    dragOffset -= ((int) ev.getRawY()) - y;
                    View root = getRootView().findViewById(R.id.fragment_right_screen);
                    if (root != null) {
                        // Half the x position of the right-screen fragment view, or 0 when that
                        // view is not in the hierarchy.
                        dragLeft = (int) (root.getX() / 2);
                    } else {
                        dragLeft = 0;
                    }
                    createDragView(itemNumber, y);
                    moveDragView(dragLeft, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveDragView(dragLeft, y);
                break;
            // UP, CANCEL and every other action end the drag. onDrop is called only when both the
            // start and the drop positions hit a row.
            default:
                dragging = false;
                int dropPosition = pointToPosition(x, y);
                // This is the same index relative to the first visible row that createDragView
                // used for the dragged row.
                removeDragView(dragPosition - getFirstVisiblePosition());

                if (dropListener != null && dragPosition != INVALID_POSITION && dropPosition != INVALID_POSITION) {
                   dropListener.onDrop(dragPosition, dropPosition);
                }
                break;
        }
        return ret;
    }

    /**
     * Only the y position follows the finger; x stays at whatever the caller passes, which is
     * dragLeft here. The listener receives those same x and y values.
     */
    private void moveDragView(int x, int y) {
        if (dragImage != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dragImage.getLayoutParams();
            lp.x = x;
            lp.y = y - dragOffset;
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(dragImage, lp);
            if (dragListener != null) {
                dragListener.onItemSelected(x, y, null);
            }
        }
    }

    private void createDragView(int dragItemPos, int y) {
        // Clears any leftover floating image first, so a new one is never added on top of an old
        // one.
        removeDragView(dragItemPos);
        View item = getChildAt(dragItemPos);

        if (item != null) {
            item.setDrawingCacheEnabled(true);
            item.buildDrawingCache(true);
            if (dragListener != null) dragListener.onViewAttached(item);
            // Create a copy of the drawing cache so that it survives disabling the cache below
            Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

            WindowManager.LayoutParams viewLayoutParams = new WindowManager.LayoutParams();
            viewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            viewLayoutParams.x = 0;
            viewLayoutParams.y = y - dragOffset;
            viewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            viewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Because the window is not focusable and not touchable, touches keep reaching the
            // list. It is laid out in screen coordinates and may extend past the screen edges.
            viewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            viewLayoutParams.format = PixelFormat.TRANSLUCENT;
            viewLayoutParams.windowAnimations = 0;

            Context context = getContext();
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(imageView, viewLayoutParams);
            // Kept so that moveDragView and removeDragView can reach the window view.
            dragImage = imageView;
            item.setDrawingCacheEnabled(false);
        }
    }

    private void removeDragView(int dragItemPos) {
        if (dragImage != null) {
            if (dragListener != null) {
                View item = getChildAt(dragItemPos);
                // getChildAt returns null if the index no longer maps to a visible child, so the
                // listener can receive null.
                dragListener.onViewDetached(item);
            }
            // The view is hidden, removed from the window manager, and has its bitmap released
            // before the reference is dropped.
            dragImage.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragImage);
            dragImage.setImageDrawable(null);
            dragImage = null;
        }
    }
}
