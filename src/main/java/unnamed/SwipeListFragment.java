/*
 * Base for list screens with pull-to-refresh: it creates a SwipeRefreshHelper over the inflated
 * layout, with the subclass's onRefresh as the refresh callback.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SwipeListFragment extends BaseListFragment {
    protected SwipeRefreshHelper swipeHelper;

    protected AppPreferences createSettings() {
        return new AppPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // An overriding getLayoutId must still supply a view with R.id.swipe.
        swipeHelper = new SwipeRefreshHelper(getActivity(), root.findViewById(R.id.swipe),
                this::onRefresh, createSettings().isSessionValid(isRefreshEnabled()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh permission is checked again on each resume, so a change in the stored session
        // takes effect on the next pull.
        if (swipeHelper != null)
            swipeHelper.setRefreshEnabled(createSettings().isSessionValid(isRefreshEnabled()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running spinner before the screen leaves the foreground.
        if (swipeHelper != null)
            swipeHelper.onRefreshCompleted();
    }

    protected int getLayoutId() {
        return R.layout.swipe_refresh_list_view;
    }

    protected abstract boolean isRefreshEnabled();

    public abstract void onRefresh();
}
