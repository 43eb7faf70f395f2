/*
 * Callback that is handed the new token after a successful token refresh.
 */
package unnamed;

import com.box.boxjavalibv2.dao.IAuthData;

public interface AuthDataListener {

    void onAuthDataRefreshed(IAuthData iAuthData);

}
