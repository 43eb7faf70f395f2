package unnamed;

import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

/**
 * Stand-in for boxjavalibv2's BoxFoldersManagerImpl over the v2 REST calls.
 */
public class FoldersApi extends BoxApi implements IBoxFoldersManager {
    public FoldersApi(BoxConfig config, IBoxResourceHub hub, IBoxJSONParser parser, AuthRequester authorizer, HttpTransport transport) {
        super(config, hub, parser, authorizer, transport);
    }

    @Override
    public BoxFolder getFolder(String id, RequestOptions options) throws BoxApiException, TokenException, BoxAuthException {
        return call("GET", apiUrl("/folders/" + encode(id), options), null, BoxFolder.class);
    }

    @Override
    public BoxFolder updateFolderInfo(String id, FolderRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("PUT", apiUrl("/folders/" + encode(id), request), request, BoxFolder.class);
    }

    @Override
    public BoxCollection getFolderItems(String id, ItemRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("GET", apiUrl("/folders/" + encode(id) + "/items", request), null, BoxCollection.class);
    }

    @Override
    public void deleteFolder(String id) throws BoxApiException, TokenException, BoxAuthException {
        call("DELETE", apiUrl("/folders/" + encode(id) + "?recursive=true", null), null, null);
    }

    @Override
    public BoxFolder createFolder(FolderRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("POST", apiUrl("/folders", request), request, BoxFolder.class);
    }

    @Override
    public BoxFolder createSharedLink(String id, SharedLinkRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("PUT", apiUrl("/folders/" + encode(id), request), request, BoxFolder.class);
    }
}
