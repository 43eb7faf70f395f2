package unnamed;

import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for boxjavalibv2's BoxOAuthManagerImpl: refreshes the token at {api}/oauth2/token.
 */
public class OAuthApi extends BoxApi implements IBoxOAuthManager {
    public OAuthApi(BoxConfig config, IBoxResourceHub hub, IBoxJSONParser parser, HttpTransport transport) {
        super(config, hub, parser, null, transport);
    }

    @Override
    public BoxOAuthToken refreshAccessToken(String refreshToken, String clientId, String clientSecret, String deviceId, String deviceName)
            throws TokenException, BoxApiException {
        if (refreshToken == null) {
            throw new TokenException("No refresh token");
        }
        try {
            String form = "grant_type=refresh_token&refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId)
                    + "&client_secret=" + encode(clientSecret);
            String url = config.getApiScheme() + "://" + config.getApiHost() + "/oauth2/token";
            HttpURLConnection c = send("POST", url, null, form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
            try {
                return jsonParser.parseIntoBoxObject(c.getInputStream(), BoxOAuthToken.class);
            } finally {
                c.disconnect();
            }
        } catch (BoxApiException | TokenException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenException(String.valueOf(e));
        }
    }
}
