package unnamed;

/**
 * The message is always the error code's constant name.
 */
public final class ZipArchiveException extends RuntimeException {

	public final ZipErrorCode errorCode;

	private ZipArchiveException(String message, ZipErrorCode errorCode) {
		super(message);
        this.errorCode = errorCode;
    }

	public ZipArchiveException(ZipErrorCode errorCode) {
		this(errorCode.name(), errorCode);
	}

}
