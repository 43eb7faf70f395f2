/*
 * Adapts a RandomAccessFile to the sevenzipjbinding IInStream, with the file length supplied by
 * the caller. seek turns an origin and offset into an absolute position, rejects negatives, and
 * moves through a native 64-bit seek or the Java file; read copies bytes from the current
 * position.
 */
package unnamed;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.SevenZipException;

import org.openintents.util.NativeAccess;

/**
 * Random access file stream class.
 */
public final class RafInStream implements Closeable, IInStream
{
	private final RandomAccessFile file;
	/**
	 * Used for SEEK_END and error messages; it is not checked against the file's real length.
	 */
	private final long size;
	private final Integer nativeFd;
	
	
	public RafInStream(RandomAccessFile file, long size)
	{
		this.file = file;
		this.size = size;
		this.nativeFd = NativeAccess.getFd(file);
	}
	
	@Override
	public final long seek(long offset, int seekOrigin) throws SevenZipException
	{
		long new_pos = 0;
		try
		{
			switch (seekOrigin)
			{
			case SEEK_SET:
				new_pos = offset;
				break;
			case SEEK_CUR:
				new_pos = offset + file.getFilePointer();
				break;
			case SEEK_END:
				new_pos = offset + size;
				break;
			default:
				throw new SevenZipException("Unknown seek origin: " + seekOrigin);
			}
			if (new_pos < 0)
			{
				throw new SevenZipException("DATAERROR: Absolute seek position is negative (sz: " + size
						+ ", off: " + offset + ", or: " + seekOrigin + ")");
			}
			
			// Prefer the native 64-bit seek; fall back to the Java file if the library is missing.
			if (nativeFd != null)
			{
				try
				{
					// lseek64 gets the raw offset and origin and returns its own position; new_pos
					// only served the negative check.
					return NativeAccess.lseek64(nativeFd, offset, seekOrigin);
				}
				catch (UnsatisfiedLinkError e)
				{
					Log.w("RafInStream", e);
				}
			}
			
			file.seek(new_pos);
			return file.getFilePointer();
		}
		catch (IOException e)
		{
			String message = "Error while seek operation (sz: " + size + ", off: " + offset + ", or: "
					+ seekOrigin + ")";
			// A target past the end is marked as a data error: size 100 with SEEK_SET 150 gives a
			// message starting "DATAERROR: Error while seek".
			if (new_pos > size)
				message = "DATAERROR: " + message;
			throw new SevenZipException(message, e);
		}
	}
	
	@Override
	public final int read(byte[] buf) throws SevenZipException
	{
		try
		{
			int count = file.read(buf);
			// End of file (-1) is reported as 0 bytes read.
			return count == -1 ? 0 : count;
		}
		catch (IOException e)
		{
			throw new SevenZipException("Error reading random access file", e);
		}
	}
	
	@Override
	public final void close() throws IOException
	{
		file.close();
	}
}
