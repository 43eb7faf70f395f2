package unnamed;

/**
 * Stand-in for the Live SDK's argument checks.
 */
public final class ArgumentChecks {
    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }
}
