package unnamed;

/**
 * Stand-in for the cancellation signal of boxjavalibv2's upload listener.
 */
public final class Cancellation {
    public static class CancelledException extends Exception {
    }
}
