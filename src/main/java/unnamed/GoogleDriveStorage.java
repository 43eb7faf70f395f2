/*
 * Implements the CloudSession operations against the Drive v3 REST API. Every request goes through
 * open, which adds the bearer token, sends an optional body and turns any non-2xx reply into an
 * HttpError carrying the status. call wraps open for JSON replies, and the public methods convert
 * failures through toIOException into messages that begin with errorPrefix. toDriveId maps paths
 * to Drive ids: it takes the id after the NUL in the last segment, or walks folder listings by
 * name. The token is set by connect or getAccountName and is sent with every request.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openintents.filemanager.network.NetworkFile;

/**
 * Google Drive session (v3 REST calls over HttpURLConnection), in the shape of the other cloud
 * sessions: the OAuth access token is in settings.proxyHost, paths carry ids as "name\0id"
 * segments, the root folder is "root". The service address comes from the system property
 * "gdrive.api.url".
 */
public final class GoogleDriveStorage extends CloudSession {
    /**
     * Drive's mime type for folders. list and isFile treat any other type as a file, and
     * createFolder sets this type to make a folder.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Shared by all instances and used only by list, to turn modifiedTime into epoch milliseconds.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    /**
     * The OAuth access token sent as the Bearer credential. It is set by connect or getAccountName
     * and is null before either runs.
     */
    private String token;
    /**
     * The connection behind the last stream returned by openInputStream, kept so release can
     * disconnect it.
     */
    private HttpURLConnection connection;

    public GoogleDriveStorage(JobThread job, Context context, ServerSettings settings) {
        super(job, context, settings);
    }

    /**
     * The property is read on every request, so changing it redirects later calls.
     */
    private static String apiUrl() {
        return System.getProperty("gdrive.api.url", "https://www.googleapis.com");
    }

    /**
     * Maps 401, 404 and 403 to specific texts and every other HTTP code to a generic one, and
     * appends the reply code. For example, a 404 gives the invalid-path text followed by code 404.
     * A non-HTTP error whose message already contains errorPrefix is wrapped without a second
     * prefix.
     */
    private static IOException toIOException(Exception e) {
        String msg = e.getMessage();
        if (e instanceof HttpError) {
            int code = ((HttpError) e).code;
            String text = code == HttpURLConnection.HTTP_UNAUTHORIZED ? "Bad or expired access token."
                    : code == HttpURLConnection.HTTP_NOT_FOUND ? "The specified path is invalid."
                    : code == HttpURLConnection.HTTP_FORBIDDEN ? "Not enough permissions." : "Connection error occured.";
            return new IOException(errorPrefix + text + ", with Google Drive reply code: " + code, e);
        }
        if (msg != null && msg.contains(errorPrefix)) return new IOException(e);
        return new IOException(errorPrefix + "Connection error occured.", e);
    }

    /**
     * Carries the HTTP status so that exists can tell 404 from other failures and toIOException
     * can choose its text. The message is the reply's error body.
     */
    private static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String body) {
            super(body);
            this.code = code;
        }
    }

    /**
     * Returns the connected HttpURLConnection only for a 2xx status, and the caller must read it
     * and then disconnect it. For any other status the error body is read, the connection is
     * closed and HttpError is thrown.
     */
    private HttpURLConnection open(String method, String call, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(apiUrl() + call).openConnection();
        // HttpURLConnection rejects PATCH as a request method, so PATCH is sent as POST with the
        // override header.
        if (method.equals("PATCH")) {
            c.setRequestMethod("POST");
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            c.setRequestMethod(method);
        }
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a known Content-Length and streams the body instead of
            // buffering it.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) {
            InputStream err = c.getErrorStream();
            // The error stream can be null when the reply has no body, so the message falls back
            // to an empty string.
            String text = err == null ? "" : new String(ByteStreams.toByteArray(err), StandardCharsets.UTF_8);
            c.disconnect();
            throw new HttpError(code, text);
        }
        return c;
    }

    /**
     * Sends a JSON request through open and parses the reply. An empty reply body becomes an empty
     * JSONObject rather than a parse error, and the connection is disconnected on every path.
     */
    private JSONObject call(String method, String call, JSONObject body) throws IOException {
        HttpURLConnection c = open(method, call, "application/json; charset=UTF-8",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            byte[] reply = ByteStreams.toByteArray(in);
            return reply.length == 0 ? new JSONObject() : new JSONObject(new String(reply, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Form-encodes query text and ids as UTF-8, which turns spaces into '+'.
     */
    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * The id carried by the last segment of a path; "root" for "" and "/"; a path without ids is
     * resolved by name from the root.
     */
    private String toDriveId(String path) throws IOException {
        if (StringUtils.isEmpty(path) || path.equals("/")) return "root";
        // A path whose last segment has the form "name\0id" is resolved with no request at all.
        String last = ArchiveJobRunner.lastPathSegment(path);
        int i = last.indexOf('\0');
        if (i != -1) return last.substring(i + 1);
        String id = "root";
        // Otherwise each segment is matched case-insensitively, by getName, against the children
        // of the previous folder, using one listing per segment. The first match wins. For
        // example, "/a/b" lists root, takes a's id, lists a and returns b's id. A missing segment
        // throws a 404 HttpError that names the whole path.
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            String found = null;
            for (NetworkFile f : list(id, "")) {
                if (f.getName().equalsIgnoreCase(name)) {
                    found = f.name.substring(f.name.indexOf('\0') + 1);
                    break;
                }
            }
            if (found == null) throw new HttpError(HttpURLConnection.HTTP_NOT_FOUND, path);
            id = found;
        }
        return id;
    }

    /**
     * Lists the untrashed direct children of folderId. Each child is named "name\0id" under
     * parentPath so later calls can recover its id, and it counts as a folder only when its mime
     * type is the folder type.
     */
    private List<NetworkFile> list(String folderId, String parentPath) throws IOException {
        List<NetworkFile> files = new ArrayList<>();
        String q = enc("'" + folderId + "' in parents and trashed = false");
        JSONObject reply = call("GET", "/drive/v3/files?q=" + q + "&fields=" + enc("files(id,name,mimeType,size,modifiedTime)"), null);
        try {
            JSONArray items = reply.getJSONArray("files");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                NetworkFile file = new NetworkFile(item.getString("name") + '\0' + item.getString("id"), parentPath,
                        !FOLDER.equals(item.optString("mimeType")));
                // An item with no size field gets 0.
                file.size = item.optLong("size", 0);
                try {
                    // A time that cannot be parsed is printed and leaves lastModified as it was,
                    // without failing the listing.
                    file.lastModified = dateFormat.parse(item.optString("modifiedTime")).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Every entry is reported as readable and writable with a child count of 1; no
                // per-item permissions or counts are fetched.
                file.permissions = "rw";
                file.childCount = 1;
                files.add(file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return files;
    }

    @Override
    public final boolean connect() throws IOException {
        // connect makes no request; it only loads the token and succeeds when the token is
        // non-empty.
        token = connectionInfo.proxyHost;
        return !StringUtils.isEmpty(token);
    }

    @Override
    public final boolean authenticate(String password) throws IOException {
        try {
            // The password is ignored here; a user-info request is what shows whether the token is
            // accepted.
            call("GET", "/drive/v3/about?fields=user", null);
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean logout() throws IOException {
        // Returns true and leaves the token in place, so isAlive stays true afterwards.
        return true;
    }

    @Override
    public final boolean closeConnection() throws IOException {
        return true;
    }

    @Override
    public final boolean isAlive() throws IOException {
        // True once a token is held, whether or not the server accepts it.
        return token != null;
    }

    @Override
    public final String getAccountName(String accessToken) throws IOException {
        // The given token replaces the stored one for this request and for later ones. A missing
        // display name gives an empty string.
        token = accessToken;
        try {
            return call("GET", "/drive/v3/about?fields=user", null).getJSONObject("user").optString("displayName");
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection) throws IOException {
        // Polls once a second while the session is busy. An interrupt ends the wait and returns
        // null instead of a cursor.
        while (busy) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return null;
            }
        }
        String networkPath = uri.getQueryParameter("network_path");
        String parentPath = uri.getQueryParameter("parent_path");
        boolean multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        String sortBy = uri.getQueryParameter("sort_by");
        boolean ascending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        List<NetworkFile> files = new ArrayList<>();
        // Failures do not propagate from here: a cursor is still built, holding the files gathered
        // so far (none if listing failed) and the converted error.
        try {
            if (!isAlive()) connect();
            files = list(toDriveId(networkPath), networkPath);
            FileSorter.sort(files, sortBy, ascending);
            return buildListingCursor(files, projection, multiSelect, networkPath, parentPath, null);
        } catch (Exception e) {
            return buildListingCursor(files, projection, multiSelect, networkPath, parentPath, toIOException(e));
        }
    }

    @Override
    public final boolean renameFile(String path, String oldName, String newName) throws IOException {
        try {
            // The file is found from oldName alone, either through its "\0id" segment or by name
            // from the root.
            call("PATCH", "/drive/v3/files/" + enc(toDriveId(oldName)), new JSONObject().put("name", newName));
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean delete(NetDeleteTask request, JobThread job) throws IOException {
        try {
            int done = 0;
            // Lists the folder once and deletes each child whose "name\0id" appears in
            // request.names. Progress is the share of requested names done, so 2 of 4 gives 50.
            for (NetworkFile file : list(toDriveId(request.path), request.path)) {
                if (request.names.contains(file.name)) {
                    job.checkCancelled();
                    // Drive removes a folder together with its content.
                    call("DELETE", "/drive/v3/files/" + enc(toDriveId(file.name)), null);
                    job.setProgress(100 * ++done / request.names.size());
                }
            }
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    private long computeSize(List<NetworkFile> files) throws IOException {
        long total = 0;
        for (NetworkFile file : files) {
            total += file.isFile ? file.size : computeSize(list(toDriveId(file.name), file.name));
        }
        return total;
    }

    @Override
    public final boolean copyFile(NetCopyTask task, JobThread job) throws IOException {
        try {
            // Index 0 marks the local side. toIndex 0 downloads from Drive into task.target, and
            // fromIndex 0 uploads local files into the Drive folder. Any other pair transfers
            // nothing but still returns true.
            if (task.toIndex == 0) {
                List<NetworkFile> selected = new ArrayList<>();
                for (NetworkFile file : list(toDriveId(task.source), task.source)) {
                    if (task.files.contains(file.name)) selected.add(file);
                }
                // Progress starts at 0 bytes out of the full recursive size of the selection,
                // which computeSize sums with one listing per folder.
                download(job, selected, new File(task.target), 0L, computeSize(selected));
            } else if (task.fromIndex == 0) {
                File[] local = new File[task.files.size()];
                for (int i = 0; i < local.length; i++) local[i] = new File(task.source, task.files.get(i));
                upload(job, local, toDriveId(task.target), 0L, FileUtils.computeSize(local, job));
            }
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * Recurses through files and folders, carrying the running byte count done and returning it so
     * the caller continues from that count. Progress is done/total as a percentage, so 3 MB of 12
     * MB gives 25. Progress is skipped when total is 0, which avoids a division by zero.
     */
    private long download(JobThread job, List<NetworkFile> files, File target, long done, long total) throws IOException {
        for (NetworkFile file : files) {
            job.checkCancelled();
            String id = toDriveId(file.name);
            if (file.isFile) {
                // The content goes into writer.partFile and becomes the target only through
                // commit. close runs in finally even when the request or the copy fails.
                PartFileWriter writer = new PartFileWriter(new File(target, file.getName()), FileManagerNameResolver.instance);
                try {
                    HttpURLConnection c = open("GET", "/drive/v3/files/" + enc(id) + "?alt=media", null, null);
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(writer.partFile)) {
                        done += ByteStreams.copy(in, out);
                    } finally {
                        c.disconnect();
                    }
                    writer.commit();
                } finally {
                    writer.close();
                }
            } else {
                // Recurses into the Drive folder's listing and writes into whatever folder
                // createFolders returns.
                File folder = FolderChildCreator.createFolders(new File(target, file.getName()), FileManagerNameResolver.instance);
                done = download(job, list(id, file.name), folder, done, total);
            }
            if (total > 0) job.setProgress((int) (100 * done / total));
        }
        return done;
    }

    /**
     * Works like download in the other direction. Each file is sent in its own multipart request,
     * and each folder is created on Drive before its local children are uploaded under the new id.
     */
    private long upload(JobThread job, File[] files, String parentId, long done, long total) throws IOException {
        for (File file : files) {
            job.checkCancelled();
            if (file.isFile()) {
                // The JSON part names the file and its parent; the second part carries the raw
                // bytes, and both are separated by this boundary.
                String boundary = "----drive" + System.nanoTime();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                JSONObject meta = new JSONObject();
                try {
                    meta.put("name", file.getName()).put("parents", new JSONArray().put(parentId));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                body.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta
                        + "\r\n--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The whole file is read into memory, because open needs the complete body and its
                // length up front.
                try (InputStream in = new FileInputStream(file)) {
                    ByteStreams.copy(in, body);
                }
                body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                open("POST", "/upload/drive/v3/files?uploadType=multipart", "multipart/related; boundary=" + boundary,
                        body.toByteArray()).disconnect();
                // done grows by the local file length only after the upload request has succeeded.
                done += file.length();
            } else {
                String id = createFolder(parentId, file.getName());
                done = upload(job, FileUtils.listChildren(file), id, done, total);
            }
            if (total > 0) job.setProgress((int) (100 * done / total));
        }
        return done;
    }

    private String createFolder(String parentId, String name) throws IOException {
        try {
            JSONObject meta = new JSONObject().put("name", name).put("mimeType", FOLDER).put("parents", new JSONArray().put(parentId));
            return call("POST", "/drive/v3/files", meta).getString("id");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public final String makeFolder(String parent, String name) throws IOException {
        try {
            // Returns the new folder in "name\0id" form, so toDriveId can later resolve it without
            // a lookup.
            return name + '\0' + createFolder(toDriveId(parent), name);
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * Fetches the metadata of one path; a missing file comes back as a 404 HttpError from open or
     * from toDriveId.
     */
    private JSONObject info(String name) throws IOException {
        return call("GET", "/drive/v3/files/" + enc(toDriveId(name)) + "?fields=" + enc("id,name,mimeType,size,webViewLink"), null);
    }

    @Override
    public final long getFileSize(String dir, String name) throws IOException {
        try {
            // Folders have no size field, so they report 0.
            return info(name).optLong("size", 0);
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean isFile(String dir, String name) throws IOException {
        try {
            return !FOLDER.equals(info(name).optString("mimeType"));
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean exists(String dir, String name) throws IOException {
        try {
            info(name);
            return true;
        } catch (HttpError e) {
            // Only a 404 means the file is absent, and this includes names that toDriveId could
            // not find. Other HTTP errors are converted, while non-HTTP IOExceptions pass through
            // unchanged.
            if (e.code == HttpURLConnection.HTTP_NOT_FOUND) return false;
            throw toIOException(e);
        }
    }

    @Override
    public final String getShareLink(String path) throws IOException {
        try {
            String id = toDriveId(path);
            // Grants read access to anyone before webViewLink is read, so the returned link is
            // readable without the owner's account.
            call("POST", "/drive/v3/files/" + enc(id) + "/permissions", new JSONObject().put("role", "reader").put("type", "anyone"));
            return info(path).optString("webViewLink");
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final InputStream openInputStream(long from, Long to, String dir, String name) throws IOException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(apiUrl() + "/drive/v3/files/" + enc(toDriveId(name)) + "?alt=media").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            // A byte range is requested only when one is needed. to is exclusive, so from 10 and
            // to 20 sends bytes=10-19, and a null to reads to the end.
            if (from != 0L || to != null) {
                c.setRequestProperty("Range", "bytes=" + from + "-" + (to == null ? "" : String.valueOf(to - 1)));
            }
            int code = c.getResponseCode();
            // Any other status returns null rather than throwing, and that connection is not kept.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return null;
            // A later call replaces this field, so release only ever disconnects the most recent
            // stream.
            connection = c;
            return c.getInputStream();
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final void release() throws IOException {
        super.release();
        // Runs after the base release and closes the connection behind the last opened stream.
        if (connection != null) connection.disconnect();
    }
}
