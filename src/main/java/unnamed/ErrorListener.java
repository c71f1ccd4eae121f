package unnamed;

public interface ErrorListener {
    /**
     * Invoked when a WebServices Exception has occurred
     *
     * @param errorMessage Message of the Exception
     */
    void onError(String errorMessage);
}
