package unnamed;

import java.io.InputStream;

/**
 * Stand-in for boxjavalibv2's BoxFileUploadRequestObject: parent folder, name and content.
 */
public class FileRequest extends RequestOptions {
    final String parentId;
    final String name;
    final InputStream content;

    private FileRequest(String parentId, String name, InputStream content) {
        this.parentId = parentId;
        this.name = name;
        this.content = content;
    }

    public static FileRequest create(String parentId, String name, InputStream content) {
        return new FileRequest(parentId, name, content);
    }
}
