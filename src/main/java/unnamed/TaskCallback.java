/*
 * Reports the start and the finish of a task to a listener.
 */
package unnamed;

public interface TaskCallback {
    void onStart();
    void onFinish();
}
