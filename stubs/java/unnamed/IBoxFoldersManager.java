package unnamed;

import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFolder;

/**
 * Stand-in for boxjavalibv2's IBoxFoldersManager: the folder calls the sessions make.
 */
public interface IBoxFoldersManager {
    BoxFolder getFolder(String id, RequestOptions options) throws BoxApiException, TokenException, BoxAuthException;
    BoxFolder updateFolderInfo(String id, FolderRequest request) throws BoxApiException, TokenException, BoxAuthException;
    BoxCollection getFolderItems(String id, ItemRequest request) throws BoxApiException, TokenException, BoxAuthException;
    void deleteFolder(String id) throws BoxApiException, TokenException, BoxAuthException;
    BoxFolder createFolder(FolderRequest request) throws BoxApiException, TokenException, BoxAuthException;
    BoxFolder createSharedLink(String id, SharedLinkRequest request) throws BoxApiException, TokenException, BoxAuthException;
}
