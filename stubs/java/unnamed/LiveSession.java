package unnamed;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Live SDK's LiveConnectSession: tokens, scopes and expiry.
 */
public class LiveSession {
    public final LiveAuthClient authClient;
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    final List<String> scopes = new ArrayList<>();
    Date expiration;

    public LiveSession(LiveAuthClient authClient) {
        this.authClient = authClient;
    }

    public void setScopes(Iterable<String> scopes) {
        this.scopes.clear();
        for (String s : scopes) {
            this.scopes.add(s);
        }
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }
}
