/*
 * Pairs a target file with a ".part" file beside it: commit deletes the target and renames the
 * part file onto it, while close deletes the part file.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Random;

public final class PartFileWriter implements Closeable
{
	private static final Random random = new Random();
	
	public final File target, partFile;
	
	
	public PartFileWriter(File file, OutputNameResolver nameResolver) throws IOException
	{
		this.target = FileChildCreator.createFile(file, nameResolver);
		this.partFile = createPartFile(this.target);
	}
	
	public final void commit() throws IOException
	{
		FileUtils.deleteFile(this.target);
		FileUtils.renameOrThrow(this.partFile, this.target);
	}
	
	@Override
	public final void close() throws IOException
	{
		FileUtils.deleteFile(this.partFile);
	}
	
	// Moves the target aside to a free ".part" name, falling back to a temp file in the same directory.
	private static File createPartFile(File target) throws IOException
	{
		File outputDir = target.getParentFile();
		String targetName = target.getName();
		
		File partFile = new File(outputDir, targetName + ".part");
		// Up to 100 random names are tried: "a.zip" becomes "a.zip.part", or "a.zip.<random>.part"
		// while that name exists.
		for (int unique = 0; partFile.exists() && unique < 100; ++unique)
			partFile = new File(outputDir, targetName + '.' + random.nextInt() + ".part");
		if (!partFile.exists() && FileUtils.renameFile(target, partFile))
			return partFile;
		
		// If no free name was found or the rename failed, the target is deleted and a new temp
		// file in the same directory serves instead.
		FileUtils.deleteFile(target);
		return File.createTempFile("---", ".part", outputDir);
	}
}
