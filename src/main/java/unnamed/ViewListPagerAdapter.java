/*
 * Pages through a list of views. Each view is added to the container when instantiated and removed
 * when destroyed, and the view itself serves as its page key.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {
    private final List<View> views = new ArrayList<>();

    public ViewListPagerAdapter(List<View> views) {
        setViews(views);
    }

    /**
     * Copies the given list, so later changes to the caller's list need another setViews call.
     */
    public void setViews(List<View> views) {
        this.views.clear();
        if (views != null) {
            this.views.addAll(views);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object objectRemoved) {
        container.removeView((View) objectRemoved);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager remove and recreate every page after notifyDataSetChanged,
        // so setViews also replaces pages already shown.
        return POSITION_NONE;
    }
}
