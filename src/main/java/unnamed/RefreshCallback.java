package unnamed;

/**
 * Spinner callback of a background load: told when the load starts and when it has ended.
 */
public interface RefreshCallback {
    void onRefreshStarted();
    void onRefreshCompleted();
}
