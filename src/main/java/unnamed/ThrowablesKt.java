package unnamed;

class ThrowablesKt {
  /**
   * Both arguments must be non-null; they are checked before delegating.
   */
  public static final void addSuppressed(Throwable $this$addSuppressed, Throwable exception) {
    java.util.Objects.requireNonNull($this$addSuppressed, "$this$addSuppressed");
    java.util.Objects.requireNonNull(exception, "exception");
    $this$addSuppressed.addSuppressed(exception);
  }
}
