package unnamed;

import org.apache.http.HttpRequest;

/**
 * Stand-in for the Dropbox v1 SDK's session: holds the OAuth token ({@code accessToken}) and signs
 * each request. The service address comes from the system property {@code dropbox.api.url}.
 */
public class RequestSession {
    public final AppKeys appKeys;
    public final DropboxSession.AccessType accessType;
    public String accessToken;

    public RequestSession(AppKeys appKeys, DropboxSession.AccessType accessType) {
        this.appKeys = appKeys;
        this.accessType = accessType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getApiUrl() {
        return System.getProperty("dropbox.api.url", "https://api.dropbox.com/1");
    }

    /**
     * Adds the authorization of this session to a request.
     */
    public void prepare(HttpRequest request) {
        request.addHeader("Authorization", "Bearer " + accessToken);
    }
}
