/*
 * Connects a SwipeRefreshLayout's pull gesture to handleRefresh, which runs the refresh callback
 * only when the device is online and refreshing is enabled. If the device is online but refreshing
 * is disabled, it broadcasts a login action. If the device is offline, it sends a localized error
 * to the context when that context is an ErrorListener. In both of those cases it stops the
 * spinner itself; when the callback runs, the spinner keeps turning until onRefreshCompleted is
 * called.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshHelper implements unnamed.RefreshCallback {

    /**
     * Color resource ids that the spinner cycles through, in this order.
     */
    protected static final int[] colorSchemes = new int[]{
            R.color.u4blue, R.color.u4orange,
            R.color.grey65, R.color.u4darkGreen};

    private final Context context;
    private final SwipeRefreshLayout refreshLayout;

    private final RefreshCallback callback;
    /**
     * Read only when a pull happens, so setRefreshEnabled affects the next pull, not one already
     * handled.
     */
    private boolean enabled;

    public SwipeRefreshHelper(Context context, SwipeRefreshLayout refreshLayout,
                              RefreshCallback callback, boolean enabled) {
        this.context = context;
        this.refreshLayout = refreshLayout;
        // The listener reads callback only when a pull occurs, so assigning callback after
        // attaching the listener is enough.
        attachListener();
        this.callback = callback;
        setRefreshEnabled(enabled);
        applyColors();
    }

    public void setRefreshEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void attachListener() {
        refreshLayout.setOnRefreshListener(this::handleRefresh);
    }

    private void applyColors() {
        refreshLayout.setColorSchemeResources(colorSchemes);
    }

    // Message code to show instead of refreshing, or -1 when the refresh may run.
    private int currentAction() {
        // Connectivity is checked first, so a device that is both offline and disabled gets code
        // 99, not the login broadcast.
        if (!AppUtils.isOnline(context)) {
            return 99;
        } else if (!enabled) {
            return 100;
        }
        return -1;
    }

    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    @Override
    public void onRefreshStarted() {
        if (refreshLayout != null) {
            // View.post runs showRefreshing later on the UI thread, so onRefreshStarted may be called
            // from another thread.
            refreshLayout.post(this::showRefreshing);
        }
    }

    private void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefreshCompleted() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    public void handleRefresh() {
        int action = currentAction();
        // Only an allowed refresh with a callback returns here. That callback then owns the
        // spinner until onRefreshCompleted.
        if (action == -1) {
            if (callback != null) {
                callback.performRefresh();
                return;
            }
        }
        if (action == 100) {
            context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context,
                    "com.pelbefen.OPEN_LOGIN")));
        } else if (context instanceof ErrorListener) {
            ((ErrorListener) context).onError(LocalizedStrings.getString(context, action));
        }
        onRefreshCompleted();
    }

    public interface RefreshCallback {
        void performRefresh();
    }
}
