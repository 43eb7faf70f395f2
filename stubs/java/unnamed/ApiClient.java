/*
 * url() joins the session's API address, the call name, the access-type root and each non-empty
 * path segment, percent-encoded with '+' turned to %20 so spaces survive. open() lets the session
 * add its headers. call() streams any body in 8 KB steps at a fixed length, reporting bytes sent.
 * check() turns a non-2xx reply into an exception carrying the error body. The reply is parsed as
 * JSON.
 */
package unnamed;

import com.google.common.io.ByteStreams;
import org.apache.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Dropbox v1 SDK's API client (DropboxAPI), speaking the v1 REST calls over
 * HttpURLConnection to the address of its session ({@link RequestSession#getApiUrl()}).
 */
public class ApiClient<S extends RequestSession> {
    private static final int DEFAULT_CHUNK = 4 * 1024 * 1024;
    private final S session;

    public ApiClient(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    public static class Account {
        public final String displayName;

        Account(String displayName) {
            this.displayName = displayName;
        }
    }

    private String url(String call, String path, String query) throws IOException {
        StringBuilder sb = new StringBuilder(session.getApiUrl()).append('/').append(call);
        if (path != null) {
            sb.append('/').append(session.accessType.root);
            for (String seg : path.split("/")) {
                if (!seg.isEmpty()) {
                    sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
                }
            }
        }
        return query == null ? sb.toString() : sb.append('?').append(query).toString();
    }

    private static String param(String name, String value) throws IOException {
        return name + "=" + URLEncoder.encode(value, "UTF-8");
    }

    private HttpURLConnection open(String method, String url) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        session.prepare(new HttpRequest() {
            @Override
            public void addHeader(String name, String value) {
                c.setRequestProperty(name, value);
            }
        });
        return c;
    }

    private static InputStream check(HttpURLConnection c) throws IOException, DropboxException {
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            InputStream err = c.getErrorStream();
            String body = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
            c.disconnect();
            if (code == 507) {
                throw new StorageFullException(body);
            }
            throw new DropboxServerException(code, body);
        }
        return c.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private JSONObject call(String method, String url, InputStream body, long length, ChunkProgress progress) throws DropboxException {
        try {
            HttpURLConnection c = open(method, url);
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(length);
                OutputStream out = c.getOutputStream();
                byte[] buf = new byte[8192];
                long sent = 0;
                while (sent < length) {
                    int n = body.read(buf, 0, (int) Math.min(buf.length, length - sent));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    sent += n;
                    if (progress != null) {
                        progress.onProgress(sent);
                    }
                }
                out.close();
            }
            return new JSONObject(new String(readAll(check(c)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public Metadata getMetadata(String path) throws DropboxException {
        try {
            // Always asks for the folder listing, whereas the SDK's metadata call lets the caller
            // choose whether to list and how many entries to take.
            return new Metadata(call("GET", url("metadata", path, "list=true"), null, 0, null));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public Metadata move(String from, String to) throws DropboxException {
        try {
            return new Metadata(call("POST", url("fileops/move", null, param("root", session.accessType.root)
                    + "&" + param("from_path", from) + "&" + param("to_path", to)), null, 0, null));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public void delete(String path) throws DropboxException {
        try {
            call("POST", url("fileops/delete", null, param("root", session.accessType.root) + "&" + param("path", path)), null, 0, null);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Creates a folder.
     */
    public Metadata createFolder(String path) throws DropboxException {
        try {
            return new Metadata(call("POST", url("fileops/create_folder", null, param("root", session.accessType.root)
                    + "&" + param("path", path)), null, 0, null));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public InputStream download(String path) throws DropboxException {
        try {
            final HttpURLConnection c = open("GET", url("files", path, null));
            return new FilterInputStream(check(c)) {
                @Override
                public void close() throws IOException {
                    super.close();
                    c.disconnect();
                }
            };
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * A direct link to the content (v1 "media").
     */
    public DropboxLink media(String path) throws DropboxException {
        try {
            return new DropboxLink(call("POST", url("media", path, null), null, 0, null).getString("url"));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * A share link to the entry (v1 "shares").
     */
    public DropboxLink share(String path) throws DropboxException {
        try {
            return new DropboxLink(call("POST", url("shares", path, null), null, 0, null).getString("url"));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public Account getAccount() throws DropboxException {
        try {
            return new Account(call("GET", url("account/info", null, null), null, 0, null).getString("display_name"));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public Metadata upload(String path, InputStream in, long length, ChunkProgress progress) throws DropboxException {
        try {
            return new Metadata(call("PUT", url("files_put", path, "overwrite=true"), in, length, progress));
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    public static void finishUpload(ApiClient<?> api, String path, String uploadId) throws DropboxException {
        try {
            api.call("POST", api.url("commit_chunked_upload", path, param("upload_id", uploadId)), null, 0, null);
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Sends a stream in chunks; a chunk size of 0 or less means the default of 4 MB.
     */
    public class ChunkUploader {
        private final InputStream in;
        private final int chunkSize;
        public long offset;
        public final long length;
        public String uploadId;

        public ChunkUploader(InputStream in, long length, char chunkSize) {
            this.in = in;
            this.length = length;
            this.chunkSize = chunkSize > 0 ? chunkSize : DEFAULT_CHUNK;
        }

        /**
         * Sends just one chunk per call, starting at offset; the caller must call again until
         * offset reaches length. The SDK's ChunkedUploader.upload loops over all chunks itself.
         * Progress counts from the start of the stream, so with offset 8192 and 100 bytes sent it
         * reports 8292. Afterwards, offset and uploadId come from the server's reply.
         */
        public void upload(final ChunkProgress progress) throws DropboxException {
            try {
                int size = (int) Math.min(chunkSize, length - offset);
                byte[] chunk = new byte[size];
                int read = 0;
                while (read < size) {
                    int n = in.read(chunk, read, size - read);
                    if (n < 0) {
                        throw new FileSizeException("Stream ended at " + (offset + read) + " of " + length);
                    }
                    read += n;
                }
                final long base = offset;
                String query = param("offset", String.valueOf(offset)) + (uploadId == null ? "" : "&" + param("upload_id", uploadId));
                JSONObject reply = call("PUT", url("chunked_upload", null, query), new ByteArrayInputStream(chunk), size,
                        new ChunkProgress() {
                            @Override
                            public void onProgress(long sent) {
                                if (progress != null) {
                                    progress.onProgress(base + sent);
                                }
                            }
                        });
                uploadId = reply.getString("upload_id");
                offset = reply.getLong("offset");
            } catch (IOException | JSONException e) {
                throw new DropboxException(e);
            }
        }
    }
}
