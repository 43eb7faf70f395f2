package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Live SDK's LiveAuthClient (obfuscated name kept): holds the session
 * ({@code a_3}) and refreshes its tokens ({@code a()}) at the OAuth token address, taken from the
 * system property {@code onedrive.auth.url}. No sign-in screen.
 */
public class bsn {
    final Context context;
    final String clientId;
    public LiveSession a_3;

    public bsn(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /**
     * Exchanges the refresh token for new tokens; false when that fails.
     */
    public boolean a() {
        try {
            String form = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&grant_type=refresh_token&refresh_token="
                    + URLEncoder.encode(a_3.refreshToken, "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("onedrive.auth.url",
                    "https://login.live.com/oauth20_token.srf")).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                return false;
            }
            JSONObject reply = new JSONObject(new String(LiveApiClient.readAll(c.getInputStream()), StandardCharsets.UTF_8));
            String old = a_3.accessToken;
            a_3.accessToken = reply.getString("access_token");
            a_3.changeSupport.firePropertyChange("accessToken", old, a_3.accessToken);
            old = a_3.refreshToken;
            a_3.refreshToken = reply.optString("refresh_token", a_3.refreshToken);
            a_3.changeSupport.firePropertyChange("refreshToken", old, a_3.refreshToken);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
