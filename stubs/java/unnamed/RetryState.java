package unnamed;

/**
 * Stand-in for the retry bookkeeping type named by BoxRequestState (unused there).
 */
public final class RetryState {
}
