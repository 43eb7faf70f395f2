/*
 * Turns a FileRequest into a FileCollectionRequest bound to the stored config, runs it through
 * FilesApi, and narrows the parsed collection to its file entries, turning a cancellation that
 * surfaces as a token failure into InterruptedException.
 */
package unnamed;

import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxObject;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.ArrayList;
import java.util.List;

public final class BoxFileUploader {
	private final BoxConfig config;

	public BoxFileUploader(BoxConfig boxConfig) {
		config = boxConfig;
	}

	/**
	 * Runs the request and returns the first entry that is a file; entries of other types are
	 * skipped.
	 */
	public final BoxFile upload(FilesApi filesApi, FileRequest fileRequest)
			throws BoxApiException, TokenException, BoxAuthException,
			InterruptedException {
		// The same jsonParser builds the request and parses its response.
		FileCollectionRequest request = new FileCollectionRequest(this.config,
				filesApi.jsonParser, fileRequest);

		try {
			Object response = filesApi.executeAndParse(request, BoxResourceType.FILES,
					filesApi.jsonParser);

			BoxCollection collection = (BoxCollection) filesApi.castResponse(BoxResourceType.FILES, response);
			
			// Entries are tested against the class the resource hub maps to FILE, and the first
			// match is then cast to BoxFile.
			Class<? extends BoxObject> fileClass = filesApi.resourceHub.getClass(BoxResourceType.FILE);
			List<BoxTypedObject> files = new ArrayList<>();

			// keep only the entries that are files
			for (BoxTypedObject entry : collection.getEntries()) {
				if (fileClass.isInstance(entry)) {
					files.add(entry);
				}
			}

			// Throws IndexOutOfBoundsException when the response holds no file entries.
			return (BoxFile) files.get(0);
		} catch (TokenException e) {
			Throwable cause = e.getCause();
			// A token failure caused by cancellation is turned into InterruptedException; other
			// token failures are rethrown unchanged.
			boolean cancelled = cause != null
					&& cause instanceof Cancellation.CancelledException;
			if (cancelled)
				throw new InterruptedException();
			throw e;
		}
	}
}
