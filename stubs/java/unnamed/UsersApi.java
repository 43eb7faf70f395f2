package unnamed;

import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

/**
 * Stand-in for boxjavalibv2's BoxUsersManagerImpl: the current user.
 */
public class UsersApi extends BoxApi implements IBoxUsersManager {
    public UsersApi(BoxConfig config, IBoxResourceHub hub, IBoxJSONParser parser, AuthRequester authorizer, HttpTransport transport) {
        super(config, hub, parser, authorizer, transport);
    }

    @Override
    public BoxUser getCurrentUser(UserRequest request) throws BoxApiException, TokenException, BoxAuthException {
        return call("GET", apiUrl("/users/me", request), null, BoxUser.class);
    }
}
