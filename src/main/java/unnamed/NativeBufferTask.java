/*
 * Runs process() with BufferFactory.current pointing at this task, so buffers asked for during the
 * run come from one shared block of native memory. execute saves the previous factory, swaps
 * itself in only when the native library is loaded, and finally clears the active scope, frees the
 * block and restores the saved factory. Each scope from createBuffer reserves through allocate,
 * which keeps one static buffer across reserves; a second execute while one is running fails in
 * installInstance.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.openintents.util.NativeAccess;

import com.google.common.base.Preconditions;

public abstract class NativeBufferTask extends BufferFactory
{
	private static final Logger logger = AndroidLoggerFactory.getLogger(NativeBufferTask.class);
	
	
	@Override
	public final BufferHandle createBuffer()
	{
		return createScope();
	}
	
	public final void execute() throws IOException
	{
		// Kept outside the try: if its check fails, releaseInstance does not run and cannot reset
		// the factory saved by the running task.
		installInstance();
		try
		{
			// Without the native library the saved factory stays current and process still runs.
			if (NativeAccess.isLoaded())
				BufferFactory.current = this;
			process();
		}
		finally
		{
			releaseInstance();
		}
	}
	
	protected abstract void process() throws IOException;
	
	
	private static BufferFactory savedFactory;
	
	private static synchronized void installInstance()
	{
		// A nested or concurrent execute finds savedFactory set and gets IllegalArgumentException.
		Preconditions.checkArgument(NativeBufferTask.savedFactory == null);
		NativeBufferTask.savedFactory = Preconditions.checkNotNull(BufferFactory.current);
	}
	
	private static BufferScope activeScope;
	
	// Only one scope is active at a time; a previous one loses its buffer.
	private static synchronized BufferScope createScope()
	{
		if (NativeBufferTask.activeScope != null)
			NativeBufferTask.activeScope.clear();
		
		return (NativeBufferTask.activeScope = new BufferScope());
	}
	
	private static synchronized void releaseInstance()
	{
		if (NativeBufferTask.activeScope != null)
		{
			// The scope drops its reference before the memory it points at is freed.
			NativeBufferTask.activeScope.clear();
			NativeBufferTask.activeScope = null;
		}
		if (NativeBufferTask.nativeBuffer != null)
		{
			NativeBufferTask.logger.debug("free");
			NativeAccess.free(NativeBufferTask.nativeBuffer);
			NativeBufferTask.logger.debug("free done");
			NativeBufferTask.nativeBuffer = null;
		}
		BufferFactory.current = NativeBufferTask.savedFactory;
		NativeBufferTask.savedFactory = null;
	}
	
	private static ByteBuffer nativeBuffer;
	
	// Reuses the native buffer when it is large enough, otherwise frees it and allocates a new one.
	private static synchronized ByteBuffer allocate(int size)
	{
		if (NativeBufferTask.nativeBuffer != null)
		{
			// After reserve(4096), reserve(1024) gets the same buffer, while reserve(8192) frees
			// it and allocates anew.
			if (NativeBufferTask.nativeBuffer.capacity() >= size)
				return NativeBufferTask.nativeBuffer;
			
			NativeBufferTask.logger.debug("free");
			NativeAccess.free(NativeBufferTask.nativeBuffer);
			NativeBufferTask.logger.debug("free done");
			NativeBufferTask.nativeBuffer = null;
		}
		// Allocation is only allowed while execute is running, when savedFactory is set.
		Preconditions.checkArgument(NativeBufferTask.savedFactory != null);
		
		NativeBufferTask.logger.info("malloc({})", Integer.valueOf(size));
		NativeBufferTask.nativeBuffer = NativeAccess.malloc(size);
		if (NativeBufferTask.nativeBuffer == null)
			throw new OutOfMemoryError("Cannot allocate " + size + " bytes of native memory");
		NativeBufferTask.logger.debug("malloc({}) returned {} bytes", Integer.valueOf(size),
				Integer.valueOf(NativeBufferTask.nativeBuffer.capacity()));
		return NativeBufferTask.nativeBuffer;
	}
	
	
	static final class BufferScope extends ByteBufferHandle
	{
		@Override
		public final void reserve(int size)
		{
			this.buffer = NativeBufferTask.allocate(size);
		}
		
		public final void clear()
		{
			this.buffer = null;
		}
	}
}
