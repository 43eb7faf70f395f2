/*
 * A checked exception signalling that the MoPub SDK has not finished initializing, with a fixed
 * message.
 */
package unnamed;

public final class InitializationException extends Exception {

    public InitializationException() {
        super("[MOPUB]: Initialization not completed");
    }
}
