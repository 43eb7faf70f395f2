package unnamed;

/**
 * Carries an IabResult with an error id; the exception message is taken from that info.
 */
public final class ArchiveException extends Exception
{
	IabResult info;
	
	private ArchiveException(IabResult info)
	{
		this(info, null);
	}
	public ArchiveException(int errorId, String message)
	{
		this(new IabResult(errorId, message));
	}
	
	private ArchiveException(IabResult info, Exception cause)
	{
		super(info.message, cause);
		this.info = info;
	}
	public ArchiveException(int errorId, String message, Exception cause)
	{
		this(new IabResult(errorId, message), cause);
	}
}
