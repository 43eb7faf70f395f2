package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Live SDK's LiveAuthClient: holds the session ({@code session}) and refreshes
 * its tokens ({@code refresh()}) at the OAuth token address, taken from the system property
 * {@code onedrive.auth.url}. No sign-in screen.
 */
public class LiveAuthClient {
    final Context context;
    final String clientId;
    public LiveSession session;

    public LiveAuthClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /**
     * Exchanges the refresh token for new tokens; false when that fails.
     */
    public boolean refresh() {
        try {
            String form = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&grant_type=refresh_token&refresh_token="
                    + URLEncoder.encode(session.refreshToken, "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("onedrive.auth.url",
                    "https://login.live.com/oauth20_token.srf")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            JSONObject reply = new JSONObject(new String(LiveApiClient.readAll(c.getInputStream()), StandardCharsets.UTF_8));
            String old = session.accessToken;
            session.accessToken = reply.getString("access_token");
            session.changeSupport.firePropertyChange("accessToken", old, session.accessToken);
            old = session.refreshToken;
            session.refreshToken = reply.optString("refresh_token", session.refreshToken);
            session.changeSupport.firePropertyChange("refreshToken", old, session.refreshToken);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
