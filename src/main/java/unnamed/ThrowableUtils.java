/*
 * Adds one throwable as suppressed to another, failing with a named NullPointerException when
 * either argument is null.
 */
package unnamed;

public final class ThrowableUtils {
  public static final void addSuppressed(Throwable throwable, Throwable exception) {
    java.util.Objects.requireNonNull(throwable, "throwable");
    java.util.Objects.requireNonNull(exception, "exception");
    throwable.addSuppressed(exception);
  }
}
