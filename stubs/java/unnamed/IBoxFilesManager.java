package unnamed;

import com.box.boxjavalibv2.dao.BoxFile;

import java.io.InputStream;

/**
 * Stand-in for boxjavalibv2's IBoxFilesManager: the file calls the sessions make.
 */
public interface IBoxFilesManager {
    InputStream download(String id, RequestOptions options) throws BoxApiException, TokenException, BoxAuthException;
    BoxFile getFile(String id) throws BoxApiException, TokenException, BoxAuthException;
    BoxFile updateFileInfo(String id, RenameRequest request) throws BoxApiException, TokenException, BoxAuthException;
    void deleteFile(String id) throws BoxApiException, TokenException, BoxAuthException;
    BoxFile createSharedLink(String id, SharedLinkRequest request) throws BoxApiException, TokenException, BoxAuthException;
    BoxFile uploadFile(FileRequest request) throws BoxApiException, TokenException, BoxAuthException, InterruptedException;
}
