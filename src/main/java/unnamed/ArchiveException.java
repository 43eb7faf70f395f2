package unnamed;

/**
 * Carries an ErrorInfo with an error id; the exception message is taken from that info.
 */
public final class ArchiveException extends Exception
{
	ErrorInfo info;
	
	private ArchiveException(ErrorInfo info)
	{
		this(info, null);
	}
	public ArchiveException(int errorId, String message)
	{
		this(new ErrorInfo(errorId, message));
	}
	
	private ArchiveException(ErrorInfo info, Exception cause)
	{
		super(info.message, cause);
		this.info = info;
	}
	public ArchiveException(int errorId, String message, Exception cause)
	{
		this(new ErrorInfo(errorId, message), cause);
	}
}
