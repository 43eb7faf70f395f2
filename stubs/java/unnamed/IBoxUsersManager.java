package unnamed;

import com.box.boxjavalibv2.dao.BoxUser;

/**
 * Stand-in for boxjavalibv2's IBoxUsersManager: the current user.
 */
public interface IBoxUsersManager {
    BoxUser getCurrentUser(UserRequest request) throws BoxApiException, TokenException, BoxAuthException;
}
