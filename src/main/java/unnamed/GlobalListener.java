/*
 * Receives global events, each named by a string.
 */
package unnamed;

public interface GlobalListener {
    public void onGlobalEvent(String event);
}
