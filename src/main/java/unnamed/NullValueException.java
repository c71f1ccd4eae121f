/*
 * A NullPointerException subtype that callers can catch separately from other null errors.
 */
package unnamed;

public class NullValueException extends NullPointerException {
}
