/*
 * Unchecked exception for a missing or wrong password, optionally keeping the underlying failure
 * as its cause.
 */
package unnamed;

/**
 * A missing or wrong password. Unchecked, so readers can throw it through callbacks.
 */
public class PasswordException extends RuntimeException {
  public PasswordException(String message) {
    super(message);
  }

  public PasswordException(String message, Throwable cause) {
    super(message, cause);
  }
}
