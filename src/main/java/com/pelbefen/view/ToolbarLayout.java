/*
 * A relative layout that inflates the toolbar layout into itself at construction and exposes the
 * toolbar found there. Callers can set its title and add a content layout through it.
 * setContentLayout adds the inflated layout to the activity's container_layout frame, which must
 * exist in that activity's view tree.
 */
package com.pelbefen.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.pelbefen.tasks.coda.R;

public class ToolbarLayout extends RelativeLayout {

    /**
     * Null when the inflated layout has no view with the toolbar id, which is why setTitle checks
     * for null.
     */
    public Toolbar toolbar;
    private View inflatedView;

    public ToolbarLayout(Context context) {
        super(context);
        init(context);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setContentLayout(Activity activity, int layoutId) {
        // only do the following if this was initialized correctly
        if (inflatedView != null) {
            FrameLayout containerLayout = (FrameLayout) activity.findViewById(R.id.container_layout);
            // The layout is inflated with no parent, so its root's layout_ attributes are dropped
            // and the frame's default layout params apply.
            containerLayout.addView(View.inflate(activity, layoutId, null));
        }
    }

    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing this as the root attaches the toolbar layout and returns this view, not the
        // layout's own root.
        inflatedView = inflater.inflate(R.layout.toolbar, this);
        toolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar);

        requestLayout();
        invalidate();
    }


}
