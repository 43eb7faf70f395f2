package unnamed;

import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;

/**
 * Stand-in for boxjavalibv2's BoxFileUploadRequest: a multipart upload answered by a collection
 * of files.
 */
public class FileCollectionRequest {
    final BoxConfig config;
    final IBoxJSONParser parser;
    final FileRequest request;

    public FileCollectionRequest(BoxConfig config, IBoxJSONParser parser, FileRequest request) {
        this.config = config;
        this.parser = parser;
        this.request = request;
    }
}
