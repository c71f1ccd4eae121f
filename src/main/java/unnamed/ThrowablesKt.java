package unnamed;

class ThrowablesKt {
  /**
   * Both arguments must be non-null; they are checked before delegating.
   */
  public static final void addSuppressed(Throwable $this$addSuppressed, Throwable exception) {
    Preconditions.checkNotNullParameter($this$addSuppressed, "$this$addSuppressed");
    Preconditions.checkNotNullParameter(exception, "exception");
    ThrowableStrategy.INSTANCE.addSuppressed($this$addSuppressed, exception);
  }
}
