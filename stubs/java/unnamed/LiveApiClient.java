package unnamed;

import com.google.common.io.ByteStreams;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Live SDK's LiveConnectClient: the Live Connect REST calls, relative to the
 * address in the system property {@code onedrive.api.url}, signed with the session's bearer
 * token. As in the SDK, an error reply is returned as a result holding {"error": {...}}.
 */
public class LiveApiClient {
    public final HttpClient httpClient = new HttpClient();
    public final LiveSession session;

    public LiveApiClient(LiveSession session) {
        this.session = session;
    }

    /** The result of a call. */
    public static class Operation {
        public final JSONObject result;

        Operation(JSONObject result) {
            this.result = result;
        }
    }

    /** Opens connections to the service. */
    public static class HttpClient {
        String baseUrl() {
            return System.getProperty("onedrive.api.url", "https://apis.live.net/v5.0");
        }

        HttpURLConnection open(String method, String url, LiveSession session) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + session.accessToken);
            return c;
        }
    }

    /** Hooks a download operation to its request. */
    public static class LiveAuthInterceptor {
        final LiveDownloadOperation operation;

        public LiveAuthInterceptor(LiveDownloadOperation operation) {
            this.operation = operation;
        }
    }

    public static void assertValidPath(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path");
        }
    }

    public static void assertValidRelativePath(String path) {
        assertValidPath(path);
        if (path.toLowerCase().startsWith("http")) {
            throw new IllegalArgumentException("path must be relative");
        }
    }

    public static JsonEntity createJsonEntity(JSONObject body) {
        return new JsonEntity(body.toString());
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private Operation call(String method, String path, byte[] body, String type, long length, InputStream stream) throws LiveException {
        try {
            HttpURLConnection c = httpClient.open(method, httpClient.baseUrl() + "/" + path, session);
            if (body != null || stream != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                // Not streamed: in streaming mode HttpURLConnection drops the body of a 401
                // reply, which holds the error (uploads are below 100 MiB).
                try (OutputStream out = c.getOutputStream()) {
                    if (body != null) {
                        out.write(body);
                    } else {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = stream.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
            int code = c.getResponseCode();
            byte[] reply = readAll(code / 100 == 2 ? c.getInputStream() : c.getErrorStream());
            c.disconnect();
            return new Operation(reply.length == 0 ? new JSONObject() : new JSONObject(new String(reply, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new LiveException("request failed: " + path, e);
        }
    }

    public Operation get(String path) throws LiveException {
        return call("GET", path, null, null, 0, null);
    }

    public Operation delete(String path) throws LiveException {
        return call("DELETE", path, null, null, 0, null);
    }

    public Operation post(String path, JSONObject body) throws LiveException {
        return call("POST", path, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", 0, null);
    }

    public Operation execute(PutRequest request) throws LiveException {
        return call("PUT", request.path, request.entity.content, "application/json", 0, null);
    }

    public Operation upload(String folder, String name, InputStream in, long length, OverwritePolicy overwrite) throws LiveException {
        try {
            return call("PUT", folder + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "?overwrite=" + overwrite.query,
                    null, "application/octet-stream", length, in);
        } catch (IOException e) {
            throw new LiveException("upload failed", e);
        }
    }
}
