package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.openintents.unrar.RarService;

import com.google.common.base.Preconditions;

public final class RarExtractor
{
	private final ProgressReporter progress;
	
	public RarExtractor(ProgressReporter progress)
	{
		this.progress = progress;
	}
	
	/**
	 * With a listing the archive is only listed and outputDir must be null. Without one it is
	 * extracted into outputDir, which must be set.
	 */
	public final void extract(File file, String password, File outputDir, ArchiveListing listing, String prefix,
			List<String> includes, List<String> extractedFiles) throws IOException
	{
		RarService service = new RarService(this.progress, password, outputDir, listing,
			FileUtils.normalizeDirPath(prefix), new HashSet<String>(includes), extractedFiles);
		if (listing != null)
		{
			Preconditions.checkArgument(outputDir == null);
			service.list(file.getPath());
		}
		else
		{
			Preconditions.checkArgument(outputDir != null);
			service.extract(file.getPath());
		}
	}
}
