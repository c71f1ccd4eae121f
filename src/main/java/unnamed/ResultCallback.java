/*
 * Callback receiving one result as a plain Object that callers must cast.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Object result);
}
