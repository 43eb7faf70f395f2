/*
 * Sets up one Box API client: a shared resource hub and JSON parser, an HTTP transport, a config,
 * and APIs for files, folders, users and OAuth. The auth state and its refresh task are created
 * together. The files, folders and users APIs receive the refresh task as their authorizer, while
 * the OAuth API is built without one and is the API the refresh calls. setAuthData puts in or
 * clears the token that the refresh task reads.
 */
package unnamed;

import com.box.boxjavalibv2.dao.BoxBase;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.util.HashMap;
import java.util.Map;

public final class BoxApiSession extends BoxBase {

    private final Map<String, Object> extraParams;
    private final IBoxJSONParser jsonParser;
    private final IBoxResourceHub resourceHub;
    private final HttpTransport transport;

    public final AuthState authState;
    private final BoxConfig config;

    public final IBoxFilesManager filesApi;
    public final IBoxFoldersManager foldersApi;
    public final IBoxUsersManager usersApi;
    public final IBoxOAuthManager oauthApi;
    private final AuthRequester authorizer;

    private BoxApiSession(String clientId, String clientSecret, HttpTransport transport, BoxConfig config) {

        this.extraParams = new HashMap<String, Object>();
        this.resourceHub = new BoxResourceHub();
        // The parser is built on the same hub that every API receives.
        this.jsonParser = new BoxJSONParser(resourceHub);

        this.transport = transport;
        // A null config falls back to the builder's defaults, which may take their hosts from the
        // box.api.url system property.
        this.config = config != null ? config : new BoxConfigBuilder().build();
        // The auth state is created before the authorizer, which wraps it. The auth state keeps
        // this session as its owner so the refresh can reach oauthApi.
        authState = new BoxAuthState(this, clientId, clientSecret);
        authorizer = new TokenRefreshTask((BoxAuthState) authState);

        filesApi = new FilesApi(this.config, resourceHub, jsonParser, authorizer, this.transport);
        foldersApi = new FoldersApi(this.config, resourceHub, jsonParser, authorizer, this.transport);
        usersApi = new UsersApi(this.config, resourceHub, jsonParser, authorizer, this.transport);
        oauthApi = new OAuthApi(this.config, resourceHub, jsonParser, this.transport);
    }

    public BoxApiSession(String clientId, String clientSecret, BoxConfig boxConfig) {
        this(clientId, clientSecret, new DefaultHttpTransport(), boxConfig);
    }

    

    /**
     * Only a BoxOAuthToken is accepted; any other IAuthData type fails the cast with
     * ClassCastException. A non-null token moves even a FAIL state back to AVAILABLE, and null
     * returns it to PRE_CREATION. Neither branch touches refreshInProgress, lastException or
     * canRefresh.
     */
    public final synchronized void setAuthData(IAuthData authData) {
        BoxAuthState authState = (BoxAuthState) this.authState;
        authState.token = (BoxOAuthToken) authData;
        if (authData != null) {
            authState.state = BoxAuthState.TokenState.AVAILABLE;
        } else {
            authState.state = BoxAuthState.TokenState.PRE_CREATION;
        }

    }

    

}
