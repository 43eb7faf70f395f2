package unnamed;

/**
 * A method taking a single parameter and returning void.
 */
public interface Callback<T> {
    /**
     * Receives one item; nothing is returned, so any result must come through side effects.
     */
    void accept(T item);
}
