package unnamed;

import java.util.List;

/**
 * Callback to attach when fetching a list of value-description.
 */
public interface ListCallback {
    /**
     * Invoked with the loading state of the service call.
     *
     * @param result the loading state
     */
    public void onLoaded(boolean result);

    /**
     * Invoked on each received service result.
     *
     * @param result the webservice result.
     * @param resultKey the key of the result.
     * @param sub extra invocation info
     */
    public void onList(String resultKey, List<? extends ValueDescription> result, String sub);
}
