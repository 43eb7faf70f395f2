/*
 * Maps the integer result codes of a RAR reader to named constants, each holding its number. The
 * codes are 0 and 10 through 24.
 */
package unnamed;

public enum RarErrorCode {

	SUCCESS(0),
	END_ARCHIVE(10),
	NO_MEMORY(11),
	BAD_DATA(12),
	BAD_ARCHIVE(13),
	UNKNOWN_FORMAT(14),
	EOPEN(15),
	ECREATE(16),
	ECLOSE(17),
	EREAD(18),
	EWRITE(19),
	SMALL_BUF(20),
	UNKNOWN(21),
	MISSING_PASSWORD(22),
	EREFERENCE(23),
	BAD_PASSWORD(24);

	private final int code;
	RarErrorCode(int code) {
		this.code = code;
	}

	/**
	 * Linear scan. Any unlisted code, as well as 21, maps to UNKNOWN.
	 */
	public static RarErrorCode fromCode(int code) {
		for (RarErrorCode errorCode : values()) {
			if (errorCode.code == code) {
				return errorCode;
			}
		}
		return UNKNOWN;
	}

}
