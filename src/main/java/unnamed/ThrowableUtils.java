package unnamed;

/**
 * Public access point to addSuppressed, which it inherits from ThrowablesKt.
 */
public final class ThrowableUtils extends ThrowablesKt {
}
