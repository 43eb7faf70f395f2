/*
 * Connects the file manager's cloud session to the SkyDrive service through a Live API client. It
 * maps browsing, renaming, deleting, copying, folder creation, share links and size lookups onto
 * REST paths such as "me/skydrive", "<id>/files" and "<id>/content". connect must run first: it
 * builds the auth client, session and API client from tokens kept in connectionInfo, and
 * refreshTokens later writes renewed tokens back and saves them. Each path segment carries a
 * service id after a NUL, which toItemId reads; query and resolvePath walk names from the root
 * when a path has no id. Most calls check the JSON result for an "error" object, answer an expired
 * token with a refresh and a retry, and turn other errors into IOExceptions whose text
 * toIOException rewrites for the user.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import org.apache.http.conn.EofSensorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openintents.filemanager.network.NetworkFile;
import org.xzip.android.archiver.R;

/**
 * The three client fields stay null until connect runs. authenticate and getAccountName call
 * connect themselves when apiClient is null, but the other methods expect it to have run already.
 */
public final class SkyDriveStorage extends CloudSession {
    private LiveAuthClient authClient;
    private LiveSession session;
    private LiveApiClient apiClient;
    /**
     * Permissions requested for every session that connect builds.
     */
    private static Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access", "wl.basic",
            "wl.photos", "wl.skydrive", "wl.skydrive_update", "wl.contacts_skydrive", "wl.share");
    /**
     * Shared by every toNetworkFile call; the pattern expects a numeric zone offset such as +0000
     * after the seconds.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

    /**
     * Turns any failure into an IOException with text fit for the user. An empty message, or one
     * that already holds errorPrefix, is only wrapped, so passing an exception through twice keeps
     * its first mapped text. Otherwise a known server code picks the text and anything unmatched
     * becomes a generic connection error; for example "x, with code: resource_quota_exceeded"
     * becomes errorPrefix plus the storage-space text.
     */
    private static IOException toIOException(Exception e) {
        String msg = e.getMessage();
        if (StringUtils.isEmpty(msg) || msg.contains(CloudSession.errorPrefix)) {
            return new IOException(e);
        }

        // The checks run in order and the first match wins, so a message that holds two codes gets
        // the earlier one's text.
        if (msg.contains("request_token_unauthorized")) msg = "Not enough permissions.";
        else if (msg.contains("request_url_invalid") || msg.contains("resource_not_found")) msg = "Not enough permissions or file not found.";
        else if (msg.contains("The specified path is invalid.")) msg = "The specified path is invalid.";
        else if (msg.contains("resource_already_exists")) msg = "Cannot create a file when that file already exists.";
        else if (msg.contains("request_parameter_invalid")) msg = "File or directory name not allowed.";
        else if (msg.contains("resource_quota_exceeded")) msg = "Insufficient storage space on server or file busy.";
        else if (msg.contains("Invalid file size.")) msg = "Invalid file size.";
        else msg = "Connection error occured.";
        return new IOException(CloudSession.errorPrefix + msg, e);
    }

    /**
     * Joins the server's message and code into one string. toIOException later searches this text,
     * so the code has to stay in it for the mapping to work. Missing fields become empty:
     * {"code":"resource_not_found"} gives ", with code: resource_not_found".
     */
    private static String errorMessage(JSONObject error) {
        String msg = error.optString("message", "");
        String code = error.optString("code", "");
        return msg + ", with code: " + code;
    }
    /**
     * Only the code decides. An expired token is the one error that callers answer with
     * refreshTokens and a retry.
     */
    private static boolean isTokenExpired(JSONObject error) {
        String msg = error.optString("message", "");
        String code = error.optString("code", "");
        return "request_token_expired".equals(code);
    }

    /**
     * Passes its arguments to CloudSession only; no client exists until connect runs.
     */
    public SkyDriveStorage(JobThread progressListener, Context context, ServerSettings settings) {
        super(progressListener, context, settings);
    }

    /**
     * Rebuilds the session from stored tokens. The access token lives in connectionInfo.proxyHost and
     * the refresh token in connectionInfo.proxyPassword. refreshTokens writes back to the same two
     * fields.
     */
    @Override
    public final boolean connect() throws IOException {
        // Each call builds a new auth client and session, which replace any earlier ones.
        String clientId = "YOUR_CLIENT_ID";
        authClient = new LiveAuthClient(context, clientId);
        session = new LiveSession(authClient);
        session.setScopes(scopes);
        // The session's own expiry is set a year ahead. Token expiry is instead detected from
        // request_token_expired responses.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.YEAR, +1);
        session.setExpiration(new Date(now.getTimeInMillis()));
        // Each token field is assigned directly, so the matching property-change event is fired by
        // hand with the old and new value. The same step repeats for the refresh token and the
        // token type.
        String oldAccessToken = session.accessToken;
        session.accessToken = connectionInfo.proxyHost;
        session.changeSupport.firePropertyChange("accessToken", oldAccessToken, session.accessToken);
        String oldRefreshToken = session.refreshToken;
        session.refreshToken = connectionInfo.proxyPassword;
        session.changeSupport.firePropertyChange("refreshToken", oldRefreshToken, session.refreshToken);
        String oldTokenType = session.tokenType;
        session.tokenType = "bearer";
        session.changeSupport.firePropertyChange("tokenType", oldTokenType, session.tokenType);
        // refreshTokens reads the renewed tokens from this session after refreshing through
        // session.authClient, so the auth client must be tied to this same session.
        authClient.session = session;
        // apiClient is assigned last; callers treat a non-null apiClient as a sign that connect
        // has run.
        apiClient = new LiveApiClient(session);
        return true;
    }

    /**
     * No request is sent, and the tokens stored in connectionInfo are left as they are.
     */
    @Override
    public final boolean logout() throws IOException {
        return true;
    }

    /**
     * It reads "me" to check the account is reachable. It returns false only when
     * the token expired and refresh failed. Any other server error throws.
     */
    @Override
    public final boolean authenticate(String password) throws IOException {
        try {
            // Connecting lazily lets authenticate be the first call on a new instance.
            if (apiClient == null) this.connect();
            JSONObject result = apiClient.get("me").result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    // A successful refresh counts as authenticated without reading "me" again.
                    boolean refreshed = refreshTokens();
                    if (!refreshed)
                        return false;
                }
            }
        } catch (Exception ex) {
            // IOExceptions thrown above also pass through here, so their "message, with code" text
            // is rewritten by the code it contains.
            throw toIOException(ex);
        }
        return true;
    }

    /**
     * Renews the tokens through the auth client. Only on success does it copy the new pair into
     * connectionInfo and save it through SettingsProvider, so the next connect starts from it. A
     * failed refresh leaves the stored tokens untouched and returns false.
     */
    private boolean refreshTokens() throws IOException {
        boolean refreshed = session.authClient.refresh();
        if (refreshed) {
            connectionInfo.proxyHost = session.accessToken;
            connectionInfo.proxyPassword = session.refreshToken;
            SettingsProvider.save(context, connectionInfo);
        }
        return refreshed;
    }

    @Override
    public final boolean closeConnection() throws IOException {
        return true;
    }

    /**
     * Renames by sending a PUT with the JSON body {"name": newName} to the item's id. parentPath
     * is only passed on to the retry.
     */
    @Override
    public final boolean renameFile(String parentPath, String oldPath, String newName) throws IOException {
        try {
            String oldId = toItemId(oldPath);
            JSONObject data = new JSONObject();
            data.put("name",  newName);
            LiveApiClient client = apiClient;
            // The checks run before the body becomes an entity, so an id the check rejects fails
            // before any request is sent.
            LiveApiClient.assertValidPath(oldId);
            ArgumentChecks.checkNotNull(data, "body");
            assert !TextUtils.isEmpty(oldId);
            JsonEntity entity = LiveApiClient.createJsonEntity(data);
            JSONObject result = client.execute(new PutRequest(client.httpClient, client.session, oldId, entity)).result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    // After a refresh, the whole rename is started again from the beginning. A
                    // failed refresh ends it with the server's error.
                    if (!refreshTokens()) throw new IOException(errorMessage(error));
                    return renameFile(parentPath, oldPath, newName);
                }
            }
        } catch (Exception ex) {
            throw toIOException(ex);
        }
        return true;
    }

    /**
     * Maps one item's JSON onto a NetworkFile, with isFileType choosing file or folder from the
     * type field. Missing fields fall back to empty text, 0 or false.
     */
    private static NetworkFile toNetworkFile(JSONObject object, String parentPath) throws JSONException {
        String type = object.optString("type", "");
        String updatedTime = object.optString("updated_time", "");
        String clientUpdatedTime = object.optString("client_updated_time", "");
        long size = object.optLong("size", 0);
        String id = object.optString("id", "");
        String name = object.optString("name", "");
        String createdTime = object.optString("created_time", "");
        String sharedWith = object.optString("shared_with", "");
        String from = object.optString("from", "");
        boolean isEmbeddable = object.optBoolean("is_embeddable", false);
        boolean isFileType = isFileType(type);
        // The name takes the form toItemId reads back: name "Report.txt" and id "file.42" give
        // "Report.txt\0file.42", so later calls find the id without another lookup.
        String fileName = name + '\0' + id;
        NetworkFile netFile = new NetworkFile(fileName, parentPath, isFileType);

        // Size is kept only for files; folders keep the value NetworkFile starts with.
        if (netFile.isFile) {
            netFile.size = size;
        }
        // client_updated_time is used, not updated_time. An empty or malformed value throws
        // ParseException, which is only printed, and lastModified is then not set here.
        try {
            netFile.lastModified = dateFormat.parse(clientUpdatedTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Permissions come from is_embeddable alone: true gives "rw", false or missing gives "r-".
        netFile.permissions = isEmbeddable ? "rw" : "r-";
        netFile.childCount = 1;
        return netFile;
    }

    /**
     * Lists one folder's children by the id after the NUL in folderName's last segment and gives
     * each child folderName as its parent. The virtual "sharedWithMeFolder" id is read from
     * me/skydrive/shared; any other id is read from "<id>/files".
     */
    private List<NetworkFile> listFolder(String folderName) throws IOException {
        List<NetworkFile> itemsList = new ArrayList<NetworkFile>();
        String id = toItemId(folderName);
        try {
            if ("sharedWithMeFolder".equals(id)) {
                JSONObject result = apiClient.get("me/skydrive/shared").result;
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        throw new IOException(errorMessage(error));
                    } else {
                        refreshTokens();
                        // The listing is retried once after refreshTokens; if it still returns an
                        // error, that error is thrown.
                        result = apiClient.get("me/skydrive/shared").result;
                        if (result.has("error")) {
                            error = result.getJSONObject("error");
                            throw new IOException(errorMessage(error));
                        }
                    }
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    itemsList.add(toNetworkFile(object, folderName));
                }
            } else {
                JSONObject result = apiClient.get(id + "/files").result;
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        throw new IOException(errorMessage(error));
                    } else {
                        // After a refresh, the listing starts over through the same path lookup.
                        // A failed refresh ends it with the server's error.
                        if (!refreshTokens()) throw new IOException(errorMessage(error));
                        return listFolder(folderName);
                    }
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    itemsList.add(toNetworkFile(object, folderName));
                }
            }
        } catch (Exception ex) {
            throw toIOException(ex);
        }
        return itemsList;
    }

    /**
     * Sums size for entries whose isFile flag is set. For other entries it lists path/name/ and
     * recurses.
     */
    private long computeSize(String path, List<NetworkFile> list) throws IOException {
        // Folder names keep their "\0id" suffix, so path + name + separator gives a last segment
        // that toItemId can read. Example: files of 10 and 20 bytes plus a folder holding one
        // 5-byte file give 35.
        long size = 0L;
        try {
            for (NetworkFile file : list)
                size += file.isFile ? file.size
                        : computeSize(path + file.name + File.separator, listFolder(path + file.name + File.separator));
            return size;
        } catch (IOException e) {
            throw toIOException(e);
        }
    }

    /**
     * Reads each named item, then deletes them through deleteEntries. An expired token restarts
     * from the first name, dropping the items already read.
     */
    @Override
    public final boolean delete(NetDeleteTask arguments, JobThread progressListener) throws IOException {
        List<NetworkFile> files = new ArrayList<NetworkFile>();
        try {
            for (String path : arguments.names) {
                String id = toItemId(path);
                JSONObject result = apiClient.get(id).result;
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        throw new IOException(errorMessage(error));
                    } else {
                        if (!refreshTokens()) throw new IOException(errorMessage(error));
                        return delete(arguments, progressListener);
                    }
                }
                // Each item is converted with arguments.path as its parent; its name carries the
                // id that deleteEntries later passes to toItemId.
                NetworkFile networkFile = toNetworkFile(result, arguments.path);
                files.add(networkFile);
            }
            // The whole job spans 0 to 1.0, and deleteEntries turns this into percent.
            deleteEntries(progressListener, files, 0, 1.0);
        } catch (Exception ex) {
            throw toIOException(ex);
        }
        return true;
    }

    /**
     * Deletes depth-first: a folder is emptied before the folder itself is deleted, and
     * cancellation is checked before each child. Each child gets an equal slice of total; four
     * children under 1.0 get 0.25 each and report 25, 50, 75 and 100, and two children inside one
     * of those folders get 0.125 each. The recursive call returns no progress, so the caller adds
     * the folder's full slice after it. An empty list makes sliceSize infinite, but then the loop
     * body never runs.
     */
    private boolean deleteEntries(JobThread progressListener, List<NetworkFile> children, double progress, double total) throws IOException {
        double sliceSize = total / children.size();
        try {
            for (NetworkFile child : children) {
                progressListener.checkCancelled();
                if (child.isFile) {
                    JSONObject result = apiClient.delete(toItemId(child.name)).result;
                    if (result.has("error")) {
                        JSONObject error = result.getJSONObject("error");
                        if (!isTokenExpired(error)) {
                            throw new IOException(errorMessage(error));
                        } else {
                            refreshTokens();
                            result = apiClient.delete(toItemId(child.name)).result;
                            if (result.has("error")) {
                                error = result.getJSONObject("error");
                                throw new IOException(errorMessage(error));
                            }
                        }
                    }
                    progress += sliceSize;
                } else {
                    // child.name carries the folder's id after its NUL, which both listFolder and
                    // toItemId read.
                    List<NetworkFile> files = listFolder(child.name);
                    if (files != null && files.size() > 0) {
                        deleteEntries(progressListener, files, progress, sliceSize);
                    }
                    JSONObject result = apiClient.delete(toItemId(child.name)).result;
                    if (result.has("error")) {
                        JSONObject error = result.getJSONObject("error");
                        if (!isTokenExpired(error)) {
                            throw new IOException(errorMessage(error));
                        } else {
                            refreshTokens();
                            result = apiClient.delete(toItemId(child.name)).result;
                            if (result.has("error")) {
                                error = result.getJSONObject("error");
                                throw new IOException(errorMessage(error));
                            }
                        }
                    }
                    progress += sliceSize;
                }
                // The cast truncates, so a progress of 0.333 reports 33.
                progressListener.setProgress((int) (progress * 100));
            }
        } catch (Exception ex) {
            throw toIOException(ex);
        }
        return true;
    }

    /**
     * Index 0 marks the local side. When toIndex is 0, service items are downloaded into
     * arguments.target; when fromIndex is 0, local files are uploaded from arguments.source. If
     * neither is 0, nothing is copied and true is still returned.
     */
    @Override
    public final boolean copyFile(NetCopyTask arguments, JobThread progressListener) throws IOException {
        try {
            if (arguments.toIndex == 0) {
                List<NetworkFile> files = new ArrayList<NetworkFile>();
                for (String path : arguments.files) {
                    String id = toItemId(path);
                    JSONObject result = apiClient.get(id).result;
                    if (result.has("error")) {
                        JSONObject error = result.getJSONObject("error");
                        if (!isTokenExpired(error)) {
                            throw new IOException(errorMessage(error));
                        } else {
                            refreshTokens();
                            result = apiClient.get(id).result;
                            if (result.has("error")) {
                                error = result.getJSONObject("error");
                                throw new IOException(errorMessage(error));
                            }
                        }
                    }
                    NetworkFile networkFile = toNetworkFile(result, arguments.target);
                    files.add(networkFile);
                }
                // The total byte count is computed first, walking every remote folder, so that
                // progress can be reported as a share of the whole job.
                long size = computeSize(arguments.source, files);
                downloadFiles(progressListener, arguments.source, arguments.target, files, 0, size);
            } else if (arguments.fromIndex == 0) {
                File[] localFiles = new File[arguments.files.size()];
                for (int i = 0; i < arguments.files.size(); i++)
                    localFiles[i] = new File(arguments.source, arguments.files.get(i));
                // Local sizes come from FileUtils.computeSize, which also receives the listener.
                long size = FileUtils.computeSize(localFiles, progressListener);
                uploadFiles(progressListener, arguments.source, arguments.target, arguments.files, 0, size);
            }
        } catch (Exception ex) {
            throw toIOException(ex);
        }

        return true;
    }

    /**
     * The isFile flag selects a single-file download. Other entries are listed and walked
     * recursively, with a local folder created for each one first.
     */
    private long downloadFiles(JobThread progressListener, String source, String target, List<NetworkFile> children, long previousWritten, long total) throws IOException {
        try {
            for (NetworkFile child : children) {
                // resolveLocalFile refuses names that would land outside target.
                File localTarget = resolveLocalFile(target, child.getName());
                if (child.isFile) {
                    // downloadFile returns the running byte count. That count is passed through
                    // every file and nested folder, so progress keeps rising across the whole job.
                    previousWritten = downloadFile(progressListener, target, child.name, previousWritten, total);
                } else {
                    // source + child.name keeps the id suffix, so listFolder can find this folder.
                    // The path that createFolders returns, not localTarget, becomes the target for
                    // its children.
                    String folderName = source + child.name + File.separator;
                    File targetFile = FolderChildCreator.createFolders(localTarget, FileManagerNameResolver.instance);
                    List<NetworkFile> files = listFolder(folderName);
                    if (files != null && files.size() > 0) {
                        previousWritten =
                                downloadFiles(progressListener, folderName, targetFile.getPath(), files, previousWritten, total);
                    }
                }
                // Progress is 100 * written / total in long arithmetic; for example, 30 of 120
                // bytes gives 25. A zero total skips the report, which avoids an
                // ArithmeticException.
                if (total > 0L) {
                    progressListener.setProgress((int)(((100 * previousWritten) / total)));
                }
            }
        } catch (Exception ex) {
            throw toIOException(ex);
        }
        return previousWritten;
    }

    /**
     * Streams one file's content into a part file. The returned count starts at currentValue and
     * grows with each chunk, so it is the job's running total, not this file's size.
     */
    private long downloadFile(JobThread progressListener, String target, String source, long currentValue, long total) throws IOException {
        File targetFile = resolveLocalFile(target, getLocalName(source));
        // Bytes go to the writer's partFile. commit runs only when no exception was thrown, and
        // close runs in every case.
        PartFileWriter atomicFile = new PartFileWriter(targetFile, FileManagerNameResolver.instance);
        try {
            OutputStream out = new FileOutputStream(atomicFile.partFile);
            LiveDownloadOperation operation = null;
            InputStream inputStream = null;
            Long totalWritten;
            try {
                LiveApiClient client = apiClient;
                String uri = toItemId(source);
                uri += "/content?download=true";
                LiveApiClient.assertValidRelativePath(uri);
                LiveAuthRequest request = new LiveAuthRequest(client.httpClient, client.session, uri);
                // The operation is built first so that the auth interceptor can be attached to the
                // request before the stream is opened.
                LiveDownloadOperation builtOperation = new LiveDownloadOperation.Builder("GET", request.url).build();
                request.setHandler(new LiveApiClient.LiveAuthInterceptor(builtOperation));
                builtOperation.setStream(request.build());
                // only a failed transfer cancels the operation
                operation = builtOperation;
                inputStream = operation.stream;

                // Guava's readBytes hands chunks to processBytes until end of stream, because
                // processBytes always returns true, and then returns getResult.
                totalWritten = ByteStreams.readBytes(inputStream, new ByteProcessor<Long>() {
                    private long totalWritten = currentValue;
                    @Override
                    public Long getResult() {
                        return totalWritten;
                    }

                    @Override
                    public boolean processBytes(byte[] buffer, int off, int length) throws IOException {
                        out.write(buffer, off, length);
                        totalWritten += length;
                        if (total != 0)
                            progressListener.setProgress((int)(((totalWritten * 100) / total)));
                        return true;
                    }
                });
            } catch (Exception ex) {
                // On failure, the operation is cancelled through its handle when it has one,
                // before the error is rewritten.
                if (operation != null)
                    if (operation.cancelHandle != null) {
                        operation.cancelHandle.cancel(true);
                    }
                throw toIOException(ex);
            } finally {
                // An EofSensorInputStream is aborted rather than closed, which drops the
                // connection instead of reading the rest of the body; any other stream is closed
                // normally. The output stream is closed in every case before commit.
                if (inputStream instanceof EofSensorInputStream) {
                    ((EofSensorInputStream) inputStream).abortConnection();
                } else {
                    if (inputStream != null) inputStream.close();
                }
                out.close();
            }
            atomicFile.commit();
            return totalWritten;
        } finally {
            atomicFile.close();
        }
    }

    @Override
    public final InputStream openInputStream(long offset, Long end, String parent, String networkPath) throws IOException {
        String uri;
        try {
            LiveApiClient client = apiClient;
            uri = toItemId(networkPath);
            // Range reads use the same "<id>/content?download=true" address as downloadFile, but
            // the request is built with offset and end. The caller receives the stream and must
            // close it.
            uri += "/content?download=true";
            // Unboxing fails if end is null. That surfaces as an IOException through
            // toIOException.
            long endExclusive = end;
            LiveApiClient.assertValidRelativePath(uri);
            LiveAuthRequest request = new LiveAuthRequest(client.httpClient, client.session, uri);
            LiveDownloadOperation operation = new LiveDownloadOperation.Builder("GET", request.url).build();
            request.setHandler(new LiveApiClient.LiveAuthInterceptor(operation));
            operation.setStream(request.build(offset, endExclusive));
            return operation.stream;
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    @Override
    public final String getAccountName(String accessToken) throws IOException {
        try {
            // Unlike most calls, the result is not checked for an error object, and optString
            // gives "" when name is missing. Only LiveException is caught here, so other
            // exceptions pass through as thrown.
            if (apiClient == null) this.connect();
            JSONObject result = apiClient.get("me").result;
            return result.optString("name");
        } catch (LiveException ex) {
            throw toIOException(ex);
        }
    }

    @Override
    public final long getFileSize(String parent, String networkPath) throws IOException {
        try {
            // Reads the item's metadata. For a folder, toNetworkFile copies no size, so the result
            // is NetworkFile's starting value.
            String id = toItemId(networkPath);
            JSONObject result = apiClient.get(id).result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.get(id).result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            NetworkFile networkFile = toNetworkFile(result, parent);
            return networkFile.size;
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    /**
     * Walks local names under source. Files go through uploadFile; folders are first created with
     * makeFolder and then filled recursively. The running byte count is passed through so that
     * progress stays cumulative.
     */
    private long uploadFiles(JobThread progressListener, String source, String target, List<String> files, long previousWritten, long total) throws IOException {
        for (final String name : files) {
            File nativeFile = new File(source, name);
            if (nativeFile.isFile()) {
                previousWritten = uploadFile(progressListener, source, target, name, previousWritten, total);
            } else {
                String localFolder = source + name + File.separator;
                String remoteFolder = makeFolder(target, name);
                // makeFolder returns "name\0id", so the child target carries the new folder's id.
                // For example, target "/Docs\0f1/" and name "Pics" with id f2 give
                // "/Docs\0f1/Pics\0f2/", which needs target to end in a separator.
                remoteFolder = target + remoteFolder + File.separator;
                List<String> childNames = new ArrayList<String>();
                File[] children = FileUtils.listChildren(new File(source, name));
                for (File child : children)
                    childNames.add(child.getName());
                // An empty local folder is still created remotely but is not descended into.
                if (childNames.size() > 0)
                    previousWritten =
                            uploadFiles(progressListener, localFolder, remoteFolder, childNames, previousWritten, total);
            }
            if (total > 0L)
                progressListener.setProgress((int)(((100 * previousWritten) / total)));
        }
        return previousWritten;
    }

    private long uploadFile(JobThread progressListener, String source, String target, String name, long currentValue, final long total) throws IOException {
        final File nativeFile = new File(source, name);
        InputStream inputStream = null;
        try {
            String folderId = toItemId(target);
            inputStream = new FileInputStream(nativeFile);
            // Wraps the file stream so it counts bytes as the service reads them, starting from
            // currentValue, and reports percent of total after each read.
            FilterInputStream filterInputStream = new FilterInputStream(inputStream) {
                long countTicks = currentValue;

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int result = super.read(buffer, offset, length);
                    if (result > 0) {
                        countTicks += result;
                        if (total != 0)
                            progressListener.setProgress((int)(((countTicks * 100) / total)));
                    }
                    return result;
                }

                @Override
                public int read() throws IOException {
                    int result = super.read();
                    if (result >= 0)   {
                        countTicks++;
                        if (total != 0) {
                            progressListener.setProgress((int)(((countTicks * 100) / total)));
                        }
                    }
                    return result;
                }
            };
            // Files of 100 MiB or more are refused before any request: 104857600 bytes gives 100
            // and is rejected, while 104857599 gives 99 and is sent. The message matches a
            // toIOException case, so it gets the user-facing prefix.
            if ((nativeFile.length() / 1024 / 1024) >= 100) {
                throw toIOException(new IOException("Invalid file size."));
            } else {
                try {
                    JSONObject result = apiClient.upload(folderId, nativeFile.getName(), filterInputStream, nativeFile.length(), OverwritePolicy.DoNotOverwrite).result;
                    if (result.has("error")) {
                        JSONObject error = result.getJSONObject("error");
                        if (!isTokenExpired(error)) {
                            throw new IOException(errorMessage(error));
                        } else {
                            refreshTokens();
                            // The first attempt read the file to its end, so the retry sends it
                            // from a new stream.
                            inputStream.close();
                            inputStream = new FileInputStream(nativeFile);
                            // The retry stream is not wrapped, so this attempt reports no
                            // progress.
                            result = apiClient.upload(folderId, nativeFile.getName(), inputStream, nativeFile.length(), OverwritePolicy.DoNotOverwrite).result;
                            if (result.has("error")) {
                                error = result.getJSONObject("error");
                                throw new IOException(errorMessage(error));
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw toIOException(ex);
                }
            }
            // The file's full length is added whatever the counting stream saw, so the running
            // total follows file sizes even after a retry.
            return currentValue + nativeFile.length();
        } finally {
            // Closes whichever stream is current, either the first one or the one opened for the
            // retry.
            if (inputStream != null) inputStream.close();
        }
    }

    @Override
    public final String makeFolder(String parent, String name) throws IOException {
        String parentId = toItemId(parent);
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("type", "folder");
            JSONObject result = apiClient.post(parentId, data).result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.post(parentId, data).result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            String id = result.optString("id");
            return name + '\0' + id;
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    @Override
    public final boolean isFile(String parentPath, String networkPath) throws IOException {
        String folderId = toItemId(networkPath);
        if ("sharedWithMeFolder".equals(folderId)) return false;
        try {
            JSONObject result = apiClient.get(folderId).result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.get(folderId).result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            String type = result.optString("type");
            return isFileType(type);
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    /**
     * Keeps a local name inside target by comparing canonical paths. The base gets a trailing
     * separator, so a sibling such as /sdcard/outer does not pass as inside /sdcard/out. A name
     * such as "../x" resolves to /sdcard/x and is refused with the invalid-path message.
     */
    private static File resolveLocalFile(String target, String name) throws IOException {
        File file = new File(target, name);
        String basePath = new File(target, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw toIOException(new IOException("The specified path is invalid."));
        return file;
    }

    /**
     * Any type other than folder or album, ignoring case, counts as a file, including an empty
     * type. The non-short-circuit & evaluates both checks but gives the same result as &&.
     */
    private static boolean isFileType(String type) {
        return !type.equalsIgnoreCase("folder") & !type.equalsIgnoreCase("album");
    }

    /**
     * The itemPath argument is the path that gets looked up. The virtual shared folder returns true
     * without a request.
     */
    @Override
    public final boolean exists(String path, String itemPath) throws IOException {
        String folderId = toItemId(itemPath);
        if ("sharedWithMeFolder".equals(folderId)) return true;
        try {
            JSONObject result = apiClient.get(folderId).result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.get(folderId).result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            return !result.has("error");
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    /**
     * Requests the item's read-only share link at "<id>/shared_read_link" and returns its link
     * field, or "" when the field is absent.
     */
    @Override
    public final String getShareLink(String path) throws IOException {
        String id = toItemId(path);
        try {
            JSONObject result = apiClient.get(id + "/shared_read_link").result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.get(id + "/shared_read_link").result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            return result.optString("link");
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    /**
     * Reports alive without contacting the service.
     */
    @Override
    public final boolean isAlive() throws IOException {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection) throws IOException {
        // Waits in one-second steps while busy is set. An interrupt gives up the listing and
        // returns null instead of a cursor.
        while (busy) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Listing options arrive as query parameters; a missing boolean parameter parses as false.
        String networkPath = uri.getQueryParameter("network_path");
        String parentPath = uri.getQueryParameter("parent_path");
        boolean multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        String sortingMode = uri.getQueryParameter("sort_by");
        boolean ascendingSorting = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        boolean showHiddenFiles = Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
        List<NetworkFile> itemsList = new ArrayList<NetworkFile>();
        try {
            String id = toItemId(networkPath);
            boolean resolvedByName = false;
            // A path whose last segment has no "\0id" is resolved by walking names from the root.
            if (StringUtils.isEmpty(id)) {
                id = resolvePath(networkPath);
                resolvedByName = true;
            }
            if (StringUtils.isEmpty(id)) throw new IOException("The specified path is invalid.");
            // A resolved path is rewritten to carry its id, so the cursor holds a path the next
            // call can read directly. For example, "/Docs/Pics/" resolved to f2 becomes
            // "/Docs/Pics\0f2/".
            if (resolvedByName) {
                if (networkPath.endsWith("/")) networkPath = networkPath.substring(0, networkPath.length() - 1);
                networkPath += '\0';
                networkPath = networkPath.concat(id).concat("/");
            }
            boolean skyDriveRoot = "me/skydrive".equals(id);
            if ("sharedWithMeFolder".equals(id)) {
                JSONObject result = apiClient.get("me/skydrive/shared").result;
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        throw new IOException(errorMessage(error));
                    } else {
                        refreshTokens();
                        result = apiClient.get("me/skydrive/shared").result;
                        if (result.has("error")) {
                            error = result.getJSONObject("error");
                            throw new IOException(errorMessage(error));
                        }
                    }
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    itemsList.add(toNetworkFile(object, parentPath));
                }
            } else {
                JSONObject result = apiClient.get(id + "/files").result;
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        String msg = error.optString("message", "");
                        String code = error.optString("code", "");
                        // A folder that no longer exists falls back to the root listing, and
                        // networkPath is reset to "/" so the cursor is built for the root.
                        if ("resource_not_found".equals(code)) {
                            networkPath = "/";
                            result = apiClient.get("me/skydrive/files").result;
                            if (result.has("error")) {
                                error = result.getJSONObject("error");
                                throw new IOException(errorMessage(error));
                            }
                        } else
                            throw new IOException(errorMessage(error));
                    } else {
                        refreshTokens();
                        result = apiClient.get(id + "/files").result;
                        if (result.has("error")) {
                            error = result.getJSONObject("error");
                            throw new IOException(errorMessage(error));
                        }
                    }
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    itemsList.add(toNetworkFile(object, parentPath));
                }
                // Only the root listing gets the virtual, read-only shared entry. Its name is the
                // localized text plus "\0sharedWithMeFolder", so toItemId yields the virtual id.
                if (skyDriveRoot) {
                    String sharedName = context.getString(R.string.shared_with_me) + '\0' + "sharedWithMeFolder";
                    NetworkFile networkFile = new NetworkFile(sharedName, parentPath, false);
                    networkFile.permissions = "r-";
                    networkFile.lastModified = 0L;
                    networkFile.size = 0L;
                    networkFile.childCount = 0;
                    networkFile.readOnly = true;
                    itemsList.add(networkFile);
                }
            }
            // Sorting runs after the virtual entry is added, so that entry is placed by the chosen
            // sort like any other item.
            FileSorter.sort(itemsList, sortingMode, ascendingSorting);
            return buildListingCursor(itemsList, projection, multiSelect, networkPath, parentPath, null);
        } catch (Exception ex) {
            // Failures do not throw here. The cursor is built from whatever items were already
            // gathered, with the rewritten exception attached.
            IOException ioEx = toIOException(ex);
            return buildListingCursor(itemsList, projection, multiSelect, networkPath, parentPath, ioEx);
        }
    }

    /**
     * Paths carry ids in the form "name\0id". The id is the text after the first NUL in the last
     * path segment, so a display name must never contain NUL. Null or empty input, or "/", maps to
     * the root "me/skydrive". A last segment without any NUL gives null, which callers treat as
     * "not yet resolved".
     */
    private static String toItemId(String networkPath) {
        if (StringUtils.isEmpty(networkPath) || networkPath.equals("/"))
            return "me/skydrive";
        String lastSegment = ArchiveJobRunner.lastPathSegment(networkPath);
        int loc = lastSegment.indexOf(0);
        if (loc == -1) return null;
        return lastSegment.substring(++loc, lastSegment.length());
    }

    /**
     * Finds an id by matching names level by level from the root, ignoring case. It returns the
     * first id left after the last segment, or null when a level has no match. Example:
     * "/Docs/Pics/" matches "Docs" among the root items, giving [f1]; filterByName([f1], "Pics")
     * then lists f1/files and gives [f2], so f2 is returned. Duplicate names keep every candidate,
     * and the first in list order wins.
     */
    private String resolvePath(String networkPath) throws IOException {
        try {
            if (networkPath.startsWith("/"))
                networkPath = networkPath.substring(1, networkPath.length());
            if (networkPath.endsWith("/"))
                networkPath = networkPath.substring(0, networkPath.length() - 1);
            String[] folders = networkPath.split("/");

            List<String> idList = new ArrayList<String>();
            JSONObject result = apiClient.get("me/skydrive/files").result;
            if (result.has("error")) {
                JSONObject error = result.getJSONObject("error");
                if (!isTokenExpired(error)) {
                    throw new IOException(errorMessage(error));
                } else {
                    refreshTokens();
                    result = apiClient.get("me/skydrive/files").result;
                    if (result.has("error")) {
                        error = result.getJSONObject("error");
                        throw new IOException(errorMessage(error));
                    }
                }
            }
            JSONArray data = result.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                if (folders[0].equalsIgnoreCase(object.optString("name")))
                    idList.add(object.optString("id"));
            }
            // The localized shared-folder name also matches the virtual folder, so paths below it
            // resolve through me/skydrive/shared.
            if (context.getString(R.string.shared_with_me).equalsIgnoreCase(folders[0]))
                idList.add("sharedWithMeFolder");

            if (idList.size() == 0) return null;
            if (idList.size() > 0 && folders.length == 1) return idList.get(0);
            for (int i = 1; i < folders.length; i++) {
                if (idList.size() > 0) {
                    idList = filterByName(idList, folders[i]);
                    if (idList.size() == 0) return null;
                }
            }
            return idList.get(0);
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

    /**
     * Lists the children of every candidate id and keeps the ids of those whose name equals name,
     * ignoring case; the virtual shared id is listed through me/skydrive/shared. The result
     * follows candidate order and then the server's order, which decides the id that resolvePath
     * returns.
     */
    private List<String> filterByName(List<String> ids, String name) throws IOException {
        List<String> idList = new ArrayList<String>();
        try {
            for (String id : ids) {
                JSONObject result;
                if ("sharedWithMeFolder".equals(id)) {
                    result = apiClient.get("me/skydrive/shared").result;
                } else {
                    result = apiClient.get(id + "/files").result;
                }
                if (result.has("error")) {
                    JSONObject error = result.getJSONObject("error");
                    if (!isTokenExpired(error)) {
                        throw new IOException(errorMessage(error));
                    } else {
                        refreshTokens();
                        if ("sharedWithMeFolder".equals(id)) {
                            result = apiClient.get("me/skydrive/shared").result;
                        } else {
                            result = apiClient.get(id + "/files").result;
                        }
                        if (result.has("error")) {
                            error = result.getJSONObject("error");
                            throw new IOException(errorMessage(error));
                        }
                    }
                }
                JSONArray data = result.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    if (name.equalsIgnoreCase(object.optString("name")))
                        idList.add(object.optString("id"));
                }
            }
            return idList;
        } catch (Exception ex) {
            throw toIOException(ex);
        }
    }

}
