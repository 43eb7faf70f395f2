package unnamed;

import com.box.boxjavalibv2.dao.BoxFile;

import java.io.InputStream;

/**
 * Stand-in for boxjavalibv2's IBoxFilesManager: the file calls the sessions make.
 */
public interface SharedLinksApi2 {
    InputStream download(String id, RequestOptions options) throws BoxException;
    BoxFile getFile(String id) throws BoxException;
    BoxFile updateFileInfo(String id, RenameRequest request) throws BoxException;
    void deleteFile(String id) throws BoxException;
    BoxFile createSharedLink(String id, SharedLinkRequest request) throws BoxException;
    BoxFile uploadFile(FileRequest request) throws BoxException, InterruptedException;
}
