package unnamed;

/**
 * Stand-in for boxjavalibv2's IAuthFlowListener-side marker of an OAuth state holder.
 */
public interface AuthState {
}
