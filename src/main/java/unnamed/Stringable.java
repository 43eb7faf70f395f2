package unnamed;

/**
 * Object that can render itself as text.
 */
public interface Stringable {
    /**
     * Used in place of toString where a text form is requested.
     */
    String asString();
}
