/*
 * Unchecked exception carrying a RarErrorCode; the public constructor uses the constant's name,
 * such as "BAD_PASSWORD", as the message.
 */
package unnamed;

/**
 * The message is always the error code's constant name.
 */
public final class RarException extends RuntimeException {

	public final RarErrorCode errorCode;

	private RarException(String message, RarErrorCode errorCode) {
		super(message);
        this.errorCode = errorCode;
    }

	public RarException(RarErrorCode errorCode) {
		this(errorCode.name(), errorCode);
	}

}
