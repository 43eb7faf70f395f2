package unnamed;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.io.InputStream;

/**
 * Stand-in for boxjavalibv2's BoxFilesManagerImpl over the v2 REST calls.
 */
public class FilesApi extends BoxApi implements IBoxFilesManager {
    public FilesApi(BoxConfig config, IBoxResourceHub hub, IBoxJSONParser parser, AuthRequester authorizer, HttpTransport transport) {
        super(config, hub, parser, authorizer, transport);
    }

    @Override
    public InputStream download(String id, RequestOptions options) throws BoxApiException, TokenException, BoxAuthException {
        return stream(apiUrl("/files/" + encode(id) + "/content", null), options);
    }

    @Override
    public BoxFile getFile(String id) throws BoxApiException, TokenException, BoxAuthException {
        return call("GET", apiUrl("/files/" + encode(id), null), null, BoxFile.class);
    }

    @Override
    public BoxFile updateFileInfo(String id, RenameRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("PUT", apiUrl("/files/" + encode(id), request), request, BoxFile.class);
    }

    @Override
    public void deleteFile(String id) throws BoxApiException, TokenException, BoxAuthException {
        call("DELETE", apiUrl("/files/" + encode(id), null), null, null);
    }

    @Override
    public BoxFile createSharedLink(String id, SharedLinkRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("PUT", apiUrl("/files/" + encode(id), request), request, BoxFile.class);
    }

    @Override
    public BoxFile uploadFile(FileRequest request) throws BoxApiException, TokenException, BoxAuthException, InterruptedException {
        return new BoxFileUploader(config).upload(this, request);
    }
}
