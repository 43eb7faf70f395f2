package unnamed;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

/**
 * Stand-in for boxjavalibv2's IBoxOAuthManager: token refresh.
 */
public interface IBoxOAuthManager {
    BoxOAuthToken refreshAccessToken(String refreshToken, String clientId, String clientSecret, String deviceId, String deviceName)
            throws TokenException, BoxApiException;
}
