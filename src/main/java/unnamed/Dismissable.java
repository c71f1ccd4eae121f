/*
 * Lets an object be told to close, through a single callback.
 */
package unnamed;

public interface Dismissable {
    void onClose();
}
