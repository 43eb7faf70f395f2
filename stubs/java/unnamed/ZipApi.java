package unnamed;

import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFolder;

/**
 * Stand-in for boxjavalibv2's IBoxFoldersManager: the folder calls the sessions make.
 */
public interface ZipApi {
    BoxFolder getFolder(String id, RequestOptions options) throws BoxException;
    BoxFolder updateFolderInfo(String id, FolderRequest request) throws BoxException;
    BoxCollection getFolderItems(String id, ItemRequest request) throws BoxException;
    void deleteFolder(String id) throws BoxException;
    BoxFolder createFolder(FolderRequest request) throws BoxException;
    BoxFolder createSharedLink(String id, SharedLinkRequest request) throws BoxException;
}
