package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stand-in for the Live SDK's authenticated download request: GET of {@code url} with the
 * session's bearer token, following the redirect to the content, optionally by byte range.
 */
public class LiveAuthRequest {
    final LiveApiClient.HttpClient httpClient;
    final LiveSession session;
    public final String url;
    private LiveApiClient.LiveAuthInterceptor handler;

    public LiveAuthRequest(LiveApiClient.HttpClient httpClient, LiveSession session, String relPath) {
        this.httpClient = httpClient;
        this.session = session;
        this.url = httpClient.baseUrl() + "/" + relPath;
    }

    public void setHandler(LiveApiClient.LiveAuthInterceptor handler) {
        this.handler = handler;
    }

    public InputStream build() throws LiveException {
        return open(null);
    }

    /** The bytes from {@code from} up to {@code toExcl} (exclusive). */
    public InputStream build(long from, long toExcl) throws LiveException {
        return open("bytes=" + from + "-" + (toExcl - 1));
    }

    private InputStream open(String range) throws LiveException {
        try {
            HttpURLConnection c = httpClient.open("GET", url, session);
            if (range != null) {
                c.setRequestProperty("Range", range);
            }
            int code = c.getResponseCode();
            if (code / 100 != 2) {
                throw new LiveException(new String(LiveApiClient.readAll(c.getErrorStream()), "UTF-8"), null);
            }
            return c.getInputStream();
        } catch (IOException e) {
            if (handler != null) {
                handler.operation.cancelHandle.cancel(true);
            }
            throw new LiveException("download failed", e);
        }
    }
}
