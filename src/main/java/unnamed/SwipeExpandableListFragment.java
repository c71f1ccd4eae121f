/*
 * Base for expandable-list screens with pull-to-refresh. It inflates the layout, hands the
 * subclass's onRefresh to a SwipeRefreshHelper as its refresh callback, checks again on every
 * resume whether refreshing is allowed, and stops any spinner on pause.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SwipeExpandableListFragment extends BaseScreenFragment {

    protected SwipeRefreshHelper swipeHelper;

    /**
     * Builds a new preferences object on each call; subclasses can supply a different one.
     */
    protected AppPreferences createSettings() {
        return new AppPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // Any layout returned by getLayoutId must contain a view with R.id.swipe. The
        // initial enabled flag passes isRefreshEnabled through the stored session check.
        swipeHelper = new SwipeRefreshHelper(getActivity(), root.findViewById(R.id.swipe),
                this::onRefresh, createSettings().isSessionValid(isRefreshEnabled()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (swipeHelper != null)
            swipeHelper.setRefreshEnabled(createSettings().isSessionValid(isRefreshEnabled()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears a spinner left running, so it is not still showing when the screen comes back.
        if (swipeHelper != null)
            swipeHelper.onRefreshCompleted();
    }

    protected int getLayoutId() {
        return R.layout.swipe_refresh_expandable_list_view;
    }

    protected abstract boolean isRefreshEnabled();

    public abstract void onRefresh();

    /**
     * Returns null until onCreateView has run.
     */
    public SwipeRefreshHelper getSwipeHelper() {
        return swipeHelper;
    }
}
