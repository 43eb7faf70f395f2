package unnamed;

/**
 * Stand-in for boxjavalibv2's user request object.
 */
public class UserRequest extends RequestOptions {
}
