package unnamed;

/**
 * Callback to attach when fetching one value-description.
 */
public interface ValueCallback {
    /**
     * Invoked on each received service result.
     *
     * @param result the webservice result.
     * @param resultKey the key of the result.
     */
    void onValue(String resultKey, ValueDescription result);
}
