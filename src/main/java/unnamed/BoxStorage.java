/*
 * Exposes Box cloud storage through the CloudSession operations of a file manager: listing,
 * sizing, renaming, deleting, share links and copying files between Box and local disk. connect
 * builds the API session from the token pair kept in the server settings and stores it in client,
 * which nearly every other method uses, so connect must run first; authenticate should follow to
 * load the upload limit and the login that toNetworkFile uses for read-only flags. A path names
 * each Box item as its name, a NUL and its id, and toBoxId pulls the id back out, while query can
 * also resolve plain folder names through findFolderId. Copy and delete walk folders recursively,
 * threading a running byte count or progress fraction through each level, and most failures become
 * IOException through toIOException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxHashMap;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxItemPermissions;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.EofSensorInputStream;
import org.openintents.filemanager.network.NetworkFile;

public final class BoxStorage extends CloudSession {

    /**
     * Shared by every toNetworkFile call to turn Box modified or created timestamps, which end in
     * a zone offset, into epoch milliseconds; a value that fails to parse leaves lastModified
     * unset.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    /**
     * HTTP status to message text, filled by the static block; toIOException reads it only when a
     * BoxApiException message matched none of its known phrases.
     */
    private static Map<Integer, String> errorMessages;
    /**
     * Null until connect assigns it, so every API method except getAccountName fails if called
     * before connect.
     */
    private BoxApiSession client;
    /**
     * Zero means no limit is known and uploadSingleFile then skips its size check; authenticate
     * sets it only when Box reports a maximum upload size.
     */
    private long maxUploadSize;
    /**
     * Compared with each folder creator's login in toNetworkFile to decide readOnly; while it is
     * still empty, any folder whose creator has a non-empty login is marked read-only.
     */
    private String userLogin;
    /**
     * Handed to the session's auth state in connect, so refreshed tokens are written back to the
     * settings and used by the next connect.
     */
    AuthDataListener tokenListener;

    /**
     * Starts with no known upload limit and an empty login until authenticate fills them.
     */
    public BoxStorage(JobThread job, Context context, ServerSettings serversettings) {
        super(job, context, serversettings);
        maxUploadSize = 0L;
        userLogin = "";
        tokenListener = new AuthDataListener() {

            @Override
            public final void onAuthDataRefreshed(IAuthData iauthdata) {
                // The token pair is kept in the proxyHost and proxyPassword settings fields.
                // connect and getAccountName read it back from there, so all three must agree.
                connectionInfo.proxyHost = iauthdata.getAccessToken();
                connectionInfo.proxyPassword = iauthdata.getRefreshToken();
                // Saving right away means a refresh that happens mid-operation survives a restart,
                // since connect reads only the saved fields.
                SettingsProvider.save(context, connectionInfo);
            }

        };
    }

    /**
     * Packs the token parts into a map under the OAuth field names that BoxOAuthToken reads; both
     * callers pass an expiry of 3600 seconds and the type "bearer".
     */
    private static BoxOAuthToken createOAuthToken(String accessToken, String refreshToken, Integer expiresIn, String tokenType) {
        Map map = new BoxHashMap();
        map.put("access_token", accessToken);
        map.put("refresh_token", refreshToken);
        map.put("expires_in", expiresIn);
        map.put("token_type", tokenType);
        return new BoxOAuthToken(map);
    }

    /**
     * Turns any failure into an IOException whose message starts with errorPrefix plus a readable
     * reason and the Box reply code, keeping the original as cause. Phrase checks run first, then
     * the exception type, then the status table: a BoxApiException with status 404 and an
     * unmatched message yields errorPrefix + "The specified path is invalid., with Box reply code:
     * 404", while a phrase match reports code 0.
     */
    private static IOException toIOException(Exception exception) {
        String message = exception.getMessage();
        // A message that already carries errorPrefix was built here before, for example an
        // IOException from computeSize being mapped again, so it is only wrapped at the end rather
        // than prefixed twice; null or empty messages are wrapped the same way.
        if (!StringUtils.isEmpty(message) && !message.contains(errorPrefix)) {
            int statusCode = 0;
            String text;
            // These phrase checks apply to every exception type, which is how the plain
            // IOExceptions thrown in uploadLocalFiles and uploadSingleFile get a prefixed message.
            if (message.contains("Invalid file size."))
                text = "Invalid file size.";
            else if (message.contains("Not enough permissions."))
                text = "Not enough permissions.";
            else if (exception instanceof BoxAuthException)
                text = "Not logged in (check your credentials).";
            else if (exception instanceof BoxApiException) {
                if (message != null) {
                    if (message.contains("Access denied - insufficient permission")) {
                        text = "Not enough permissions.";
                    } else {
                        if (message.contains("Account storage limit reached")) {
                            text = "Insufficient storage space on server or file busy.";
                        } else {
                            if (message.contains("Item name invalid")) {
                                text = "File or directory name not allowed.";
                            } else {
                                if (message.contains("Item with the same name already exists")) {
                                    text = "Cannot create a file when that file already exists.";
                                } else {
                                    text = null;
                                }
                            }
                        }
                    }
                } else {
                    text = null;
                }
                // Reached when no phrase matched; statusCode is set here so the reply code in the
                // message is the real HTTP status, and codes missing from errorMessages fall back
                // to the generic connection text.
                if (StringUtils.isEmpty(text)) {
                    statusCode = ((BoxApiException) exception).statusCode;
                    text = errorMessages.get(statusCode);
                    if (StringUtils.isEmpty(text))
                        text = "Connection error occured.";
                }
            } else {
                text = "Connection error occured.";
            }
            // Every branch above leaves text non-empty, so this return is taken whenever the outer
            // condition held; initCause keeps the Box exception for logs.
            if (!StringUtils.isEmpty(text))
                return (IOException) (new IOException((new StringBuilder()).append(errorPrefix).append(text).append(", with Box reply code: ").append(statusCode).toString())).initCause(exception);
        }
        return new IOException(exception);
    }

    @Override
    public final boolean connect()
            throws IOException {
        // The stored token pair is rebuilt into a token with a fixed one-hour expiry; canRefresh
        // and the listener below let the session renew it and persist the result through
        // tokenListener.
        String accessToken = connectionInfo.proxyHost;
        String refreshToken = connectionInfo.proxyPassword;
        Integer expiresIn = Integer.valueOf(3600);
        BoxResourceHub boxresourcehub = new BoxResourceHub();
        new BoxJSONParser(boxresourcehub);
        BoxConfig boxconfig = (new BoxConfigBuilder()).build();
        BoxApiSession session = new BoxApiSession("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", boxconfig);
        session.setAuthData(createOAuthToken(accessToken, refreshToken, expiresIn, "bearer"));
        ((BoxAuthState) session.authState).canRefresh = true;
        ((BoxAuthState) session.authState).listener = tokenListener;
        // Every method but getAccountName goes through client, so connect must run first.
        client = session;
        // Returns true once the session is built; a bad or expired token only shows up when a
        // request is sent through client.
        return true;
    }

    @Override
    public final boolean logout()
            throws IOException {
        return false;
    }

    @Override
    public final boolean closeConnection()
            throws IOException {
        return false;
    }

    @Override
    public final boolean isAlive()
            throws IOException {
        return false;
    }

    /**
     * The password argument is not used: the user is identified by the token set in connect. The
     * current user's upload limit and login are stored only when Box returns a limit, so without
     * one both fields keep their defaults.
     */
    @Override
    public final boolean authenticate(String password)
            throws IOException {
        UserRequest userrequest = new UserRequest();
        try {
            BoxUser boxuser = client.usersApi.getCurrentUser(userrequest);
            if (boxuser.getMaxUploadSize() != null) {
                maxUploadSize = boxuser.getMaxUploadSize().longValue();
                userLogin = boxuser.getLogin();
            }
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Fetches the whole file with no request options; downloadFile uses it for each file it
     * copies.
     */
    private InputStream openDownload(String path)
            throws IOException {
        try {
            return client.filesApi.download(toBoxId(path), null);
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * A rangeStart of zero requests the whole file and leaves rangeEnd unread; any other offset
     * adds a Range header, so rangeEnd may then not be null.
     */
    @Override
    public final InputStream openInputStream(long rangeStart, Long rangeEnd, String parentPath, String path)
            throws IOException {
        RequestOptions options = null;
        try {
            if (rangeStart != 0L) {
                options = new RequestOptions();
                FieldList fieldlist = options.fields;
                // The Range end is inclusive, so rangeEnd acts as an exclusive end: offset 100
                // with rangeEnd 1000 sends "bytes=100-999". rangeEnd must be non-null whenever the
                // offset is non-zero.
                String range = (new StringBuilder()).append("bytes=").append(rangeStart).append("-").append(rangeEnd.longValue() - 1L).toString();
                fieldlist.headers.put("Range", range);
            }
            return client.filesApi.download(toBoxId(path), options);
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * The path must end in a file's id, since the size comes from file metadata; a folder id fails
     * and is mapped through toIOException.
     */
    @Override
    public final long getFileSize(String parentPath, String path)
            throws IOException {
        try {
            String id = toBoxId(path);
            return client.filesApi.getFile(id).getSize().longValue();
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * isFile picks the files or folders API. The fetch before each update discards its result, but
     * it fails for an item that is missing, so that case raises before the update request; the
     * result reports whether the update returned an item.
     */
    @Override
    public final boolean renameFile(String parentPath, String path, String newName)
            throws IOException {
        BoxFolder folder;
        try {
            String id = toBoxId(path);
            if (isFile(null, path)) {
                client.filesApi.getFile(id);
                RenameRequest renamerequest = new RenameRequest();
                renamerequest.setName(newName);
                return client.filesApi.updateFileInfo(id, renamerequest) != null;
            }
            client.foldersApi.getFolder(id, null);
            FolderRequest folderrequest = new FolderRequest();
            folderrequest.setName(newName);
            folder = client.foldersApi.updateFolderInfo(id, folderrequest);
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return folder != null;
    }

    /**
     * Returns the entries of the folder whose id is carried in path, each tagged with path as its
     * parent path.
     */
    private List<NetworkFile> listFiles(String path)
            throws IOException {
        // Requests the same fields as query, including created_by, which toNetworkFile reads for
        // every folder to set readOnly.
        ArrayList files = new ArrayList();
        try {
            String id = toBoxId(path);
            ItemRequest itemrequest = ItemRequest.create();
            itemrequest.fields.addField("name");
            itemrequest.fields.addField("permissions");
            itemrequest.fields.addField("size");
            itemrequest.fields.addField("created_at");
            itemrequest.fields.addField("modified_at");
            itemrequest.fields.addField("created_by");
            itemrequest.fields.addField("owned_by");
            Iterator iterator = client.foldersApi.getFolderItems(id, itemrequest).getEntries().iterator();
            while (iterator.hasNext()) {
                BoxTypedObject boxtypedobject = (BoxTypedObject) iterator.next();
                files.add(toNetworkFile(boxtypedobject, path));
            }
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return files;
    }

    /**
     * Adds file sizes and descends into folders with one listing per folder: a list holding files
     * of 10 and 20 bytes plus a folder holding a 5-byte file gives 35. Only IOException is caught
     * here, and those already carrying errorPrefix pass through toIOException unchanged.
     */
    private long computeSize(String path, List<NetworkFile> list)
            throws IOException {
        try {
            long total = 0L;
            Iterator<NetworkFile> iterator = list.iterator();
            while (iterator.hasNext()) {
                NetworkFile networkfile = iterator.next();
                long newTotal = total;
                // Entries flagged isFile add their own size. The rest are listed by child path
                // (parent, name, separator) and summed recursively.
                if (networkfile.isFile)
                    newTotal = total + networkfile.size;
                else {
                    newTotal = computeSize((new StringBuilder()).append(path).append(networkfile.name).append(File.separator).toString(), listFiles((new StringBuilder()).append(path).append(networkfile.name).append(File.separator).toString()));
                    newTotal = total + newTotal;
                }
                total = newTotal;
            }
            return total;
        } catch (IOException e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean delete(NetDeleteTask request, JobThread job)
            throws IOException {
        // Matches each requested name against the full entry names of request.path, which carry
        // the NUL and id, so request.names must use that form; only the first match per name is
        // taken, unmatched names are skipped, and a repeated name selects its entry twice.
        ArrayList selected = new ArrayList();
        try {
            List listed = listFiles(request.path);
            for (Iterator<String> iterator = request.names.iterator(); iterator.hasNext(); ) {
                String name = iterator.next();
                boolean found = false;
                NetworkFile networkfile;
                for (Iterator<NetworkFile> iterator1 = listed.iterator(); !found && iterator1.hasNext(); ) {
                    networkfile = iterator1.next();
                    if (networkfile.name.equals(name)) {
                        found = true;
                        selected.add(networkfile);
                    }
                }
            }
            // The full progress range 0 to 1 is split among the selected entries, reported as 0 to
            // 100 percent.
            deleteRecursively(job, selected, 0.0D, 1.0D);
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * progress is a local copy, so a recursive call reports within its parent's slice without
     * changing the parent's value. Example: share 1.0 over two entries gives step 0.5; if the
     * first is a folder with four children, the nested call reports 12, 25, 37 and 50 percent,
     * then the parent adds its own 0.5 and reports 50 again.
     */
    private boolean deleteRecursively(JobThread job, List<NetworkFile> files, double progress, double share)
            throws IOException {
        double count = files.size();
        try {
            // This is each entry's share of the progress range: 4 entries with share 1.0 add 0.25
            // each. An empty list never enters the loop and returns true.
            double step = share / count;
            for (Iterator<NetworkFile> iterator = files.iterator(); iterator.hasNext(); ) {
                NetworkFile networkfile = iterator.next();
                // Checked before each entry, so a cancel stops the walk between deletions and
                // leaves the remaining entries in place.
                job.checkCancelled();
                if (networkfile.isFile) {
                    // The entry name carries the id after the NUL, which is what toBoxId reads;
                    // listFiles below lists a folder's children by the same name.
                    client.filesApi.deleteFile(toBoxId(networkfile.name));
                    progress += step;
                } else {
                    List<NetworkFile> children = listFiles(networkfile.name);
                    if (children.size() > 0)
                        deleteRecursively(job, children, progress, step);
                    // A folder's children are removed before the folder itself, within the
                    // folder's share.
                    client.foldersApi.deleteFolder(toBoxId(networkfile.name));
                    progress += step;
                }
                job.setProgress((int) (100D * progress));
            }
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    /**
     * A toIndex of zero downloads the chosen Box entries into the local task.target; otherwise a
     * fromIndex of zero uploads local files into the Box folder; any other pair copies nothing and
     * still returns true. Names are matched to entries by the same first-match rule as delete.
     */
    @Override
    public final boolean copyFile(NetCopyTask task, JobThread job)
            throws IOException {
        try {
            if (task.toIndex == 0) {
                List<NetworkFile> list = listFiles(task.source);
                ArrayList<NetworkFile> selected = new ArrayList();
                String name;
                NetworkFile networkfile;
                for (Iterator<String> iterator = task.files.iterator(); iterator.hasNext(); ) {
                    boolean found = false;
                    name = iterator.next();
                    for (Iterator<NetworkFile> iterator1 = list.iterator(); !found && iterator1.hasNext(); ) {
                        networkfile = iterator1.next();
                        if (networkfile.name.equals(name)) {
                            found = true;
                            selected.add(networkfile);
                        }
                    }
                }
                // The byte total is computed before copying so each progress report is a true
                // percentage of all files, including those in subfolders.
                long total = computeSize(task.source, selected);
                downloadFiles(job, task.source, task.target, selected, 0L, total);
            } else if (task.fromIndex == 0) {
                File localFiles[] = new File[task.files.size()];
                for (int i = 0; i < task.files.size(); i++)
                    localFiles[i] = new File(task.source, task.files.get(i));
                // Local sizes are summed the same way for uploads, giving the denominator that
                // uploadSingleFile's counting stream reports against.
                long total = FileUtils.computeSize(localFiles, job);
                uploadLocalFiles(job, task.source, task.target, task.files, 0L, total);
            }
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Copies files and folder trees from Box into targetDir, creating local folders as it goes,
     * and returns the updated running byte count so the caller keeps counting from where this
     * level stopped.
     */
    private long downloadFiles(JobThread job, String sourceDir, String targetDir, List<NetworkFile> files, long done, long total)
            throws IOException {
        try {
            Iterator<NetworkFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                NetworkFile networkfile = iterator.next();
                File file = new File(targetDir, networkfile.getName());
                if (networkfile.isFile) {
                    // downloadFile returns the running total rather than the file size, so
                    // assigning it to done carries the count forward.
                    done = downloadFile(job, targetDir, networkfile.name, done, total);
                } else {
                    String subSource = (new StringBuilder()).append(sourceDir).append(networkfile.name).append(File.separator).toString();
                    // The local folder is created first and its resulting path becomes the target
                    // for the children, so those files land inside whatever folder createFolders
                    // actually made.
                    String subTarget = FolderChildCreator.createFolders(file, FileManagerNameResolver.instance).getPath();
                    List<NetworkFile> list = listFiles(subSource);
                    if (list.size() > 0)
                        done = downloadFiles(job, subSource, subTarget, list, done, total);
                }
                // The running byte count done is passed through the recursion so progress stays
                // cumulative. A total of 0 skips progress to avoid dividing by zero.
                if (total > 0L)
                    job.setProgress((int) ((100L * done) / total));
            }
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return done;
    }

    /**
     * Writes into partfilewriter.partFile and commits only after the whole body is copied and both
     * streams are closed; any failure skips commit, and close in the outer finally runs on every
     * path. The returned value is done plus the bytes written.
     */
    private long downloadFile(JobThread job, String targetDir, String path, long done, long total)
            throws IOException {
        PartFileWriter partfilewriter = new PartFileWriter(new File(targetDir, getLocalName(path)), FileManagerNameResolver.instance);
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(partfilewriter.partFile);
            InputStream inputstream = null;
            Long copied;
            try {
                try {
                    inputstream = openDownload(path);
                } catch (Exception e) {
                    throw toIOException(e);
                }
                try {
                    // ByteStreams.readBytes feeds each chunk to processBytes until the stream ends
                    // or it returns false; it always returns true here, so the whole body is read.
                    copied = ByteStreams.readBytes(inputstream, new ByteProcessor<Long>() {

                        // Counting starts from done, so the returned value is the byte total across
                        // all files so far, not this file's size.
                        private long written = done;

                        @Override
                        public final Long getResult() {
                            return written;
                        }

                        @Override
                        public final boolean processBytes(byte buffer[], int off, int length)
                                throws IOException {
                            fileoutputstream.write(buffer, off, length);
                            written += length;
                            if (total != 0L)
                                job.setProgress((int) ((100L * written) / total));
                            return true;
                        }

                    });
                } catch (Exception e) {
                    throw toIOException(e);
                }
            } finally {
                // Aborting drops the HTTP connection instead of draining the rest of the body
                if (inputstream instanceof EofSensorInputStream) {
                    ((EofSensorInputStream) inputstream).abortConnection();
                } else if (inputstream != null) {
                    inputstream.close();
                }
                // Closed before commit so the part file is complete when it is committed.
                fileoutputstream.close();
            }
            partfilewriter.commit();
            return copied;
        } finally {
            partfilewriter.close();
        }
    }

    /**
     * Checks the target folder's upload permission once per level, including each new subfolder on
     * recursion, then uploads files and recreates folders in Box. Returns the running byte count,
     * like downloadFiles.
     */
    private long uploadLocalFiles(JobThread job, String sourceDir, String targetPath, List<String> names, long done, long total)
            throws IOException {
        Iterator<String> iterator;
        File file;
        try {
            RequestOptions folderrequest = new FolderRequest();
            folderrequest.fields.addField("permissions");
            if (!client.foldersApi.getFolder(toBoxId(targetPath), folderrequest).getPermissions().canUpload()) {
                // Caught by the catch just below, which keeps this message and adds errorPrefix
                // with reply code 0.
                throw new IOException("Not enough permissions.");
            }
        } catch (Exception e) {
            throw toIOException(e);
        }
        for (iterator = names.iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            file = new File(sourceDir, name);
            if (file.isFile())
                done = uploadSingleFile(job, sourceDir, targetPath, name, done, total);
            else {
                String localFolder = (new StringBuilder()).append(sourceDir).append(name).append(File.separator).toString();
                // Local paths are built from sourceDir and name, while the Box side continues from
                // the id-bearing name that makeFolder returns.
                String folderName = makeFolder(targetPath, name);
                // makeFolder creates the Box folder and returns "name", NUL, id. Appending it
                // gives a child path whose toBoxId is the new folder's id.
                String remoteFolder = (new StringBuilder()).append(targetPath).append(folderName).append(File.separator).toString();
                ArrayList children = new ArrayList();
                File parent = new File(sourceDir, name);
                // The child names become the list for the recursive call, so a subfolder is
                // handled the same way as the top-level selection.
                File childFiles[] = FileUtils.listChildren(parent);
                for (File child : childFiles)
                    children.add(child.getName());

                if (children.size() > 0)
                    done = uploadLocalFiles(job, localFolder, remoteFolder, children, done, total);
            }
            if (total > 0L)
                job.setProgress((int) ((100L * done) / total));
        }

        return done;
    }

    /**
     * Uploads one local file into the folder whose id ends targetPath and returns done plus the
     * file's length, whatever the stream counted. The counting wrapper starts at done, so its
     * progress reports continue the overall percentage.
     */
    private long uploadSingleFile(JobThread job, String sourceDir, String targetPath, String name, long done, long total)
            throws IOException {
        File file = new File(sourceDir, name);
        InputStream inputstream = null;
        try {
            String folderId = toBoxId(targetPath);
            inputstream = new FileInputStream(file);
            // Reports upload progress while the library reads the file
            FilterInputStream countinginputstream = new FilterInputStream(inputstream) {

                long count = done;

                // FilterInputStream.read(byte[]) delegates to this three-argument form, so
                // counting these two overloads covers every read the upload can make.
                @Override
                public final int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = super.read(buffer, offset, length);
                    if (read > 0) {
                        addProgress(read);
                    }
                    return read;
                }

                @Override
                public final int read() throws IOException {
                    int read = super.read();
                    if (read >= 0) {
                        addProgress(1);
                    }
                    return read;
                }

                private void addProgress(int bytes) {
                    count += (long) bytes;
                    if (total != 0L) {
                        job.setProgress((int) (count * 100L / total));
                    }
                }
            };
            // maxUploadSize stays 0 until authenticate has loaded a limit; without one, no size
            // is rejected here.
            if (maxUploadSize > 0L && file.length() > maxUploadSize)
                throw toIOException(new IOException("Invalid file size."));
            try {
                BoxFile boxfile = client.filesApi.uploadFile(FileRequest.create(folderId, file.getName(), countinginputstream));
                // Box may store the upload under a different name, so it is renamed to the local
                // file name to keep names matching later lookups.
                if (!boxfile.getName().equals(file.getName())) {
                    RenameRequest renamerequest = new RenameRequest();
                    renamerequest.setName(file.getName());
                    client.filesApi.updateFileInfo(boxfile.getId(), renamerequest);
                }
                return done + file.length();
            } catch (Exception exception) {
                throw toIOException(exception);
            }
        } finally {
            if (inputstream != null)
                inputstream.close();
        }
    }

    /**
     * Creates the folder under the id that ends parentPath and returns its name, a NUL and the new
     * id, the same form as listing entries, so callers can append it to a path and find the folder
     * by toBoxId.
     */
    @Override
    public final String makeFolder(String parentPath, String foldername)
            throws IOException {
        String parentId = toBoxId(parentPath);
        try {
            IBoxFoldersManager foldersManager = client.foldersApi;
            FolderRequest folderrequest = new FolderRequest();
            folderrequest.setName(foldername);
            ParentReference parentreference = new ParentReference();
            parentreference.put("id", parentId);
            folderrequest.put("parent", parentreference);
            return (new StringBuilder()).append(foldername).append('\0').append(foldersManager.createFolder(folderrequest).getId()).toString();
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Any failure of the file lookup returns false, whether the id is a folder, missing or the
     * request failed, so callers fall through to folder handling.
     */
    @Override
    public final boolean isFile(String parentPath, String path)
            throws IOException {
        String id = toBoxId(path);
        BoxFile file;
        try {
            file = client.filesApi.getFile(id);
        } catch (Exception e) {
            return false;
        }

        if (file != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unlike isFile, a failed lookup is rethrown rather than reported as false; the isFile probe
     * adds one request before the real lookup.
     */
    @Override
    public final boolean exists(String parentPath, String path)
            throws IOException {
        String id = toBoxId(path);
        try {
            if (isFile(null, path))
                client.filesApi.getFile(id);
            else
                client.foldersApi.getFolder(id, null);
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Creates an open shared link; files return its direct download URL and folders its page URL.
     */
    @Override
    public final String getShareLink(String path)
            throws IOException {
        String id = toBoxId(path);
        try {
            SharedLinkAccess sharedlinkaccess = new SharedLinkAccess("open");
            SharedLinkRequest sharedlinkrequest = new SharedLinkRequest(sharedlinkaccess);
            if (isFile(null, path)) {
                return client.filesApi.createSharedLink(id, sharedlinkrequest).getSharedLink().getDownloadUrl();
            }
            return client.foldersApi.createSharedLink(id, sharedlinkrequest).getSharedLink().getUrl();
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Builds its own session from the saved token pair, ignoring the accessToken argument and
     * leaving client untouched. Returns the job title when set, otherwise the name, and null after
     * printing any of the three caught exception types.
     */
    @Override
    public final String getAccountName(String accessToken)
            throws IOException {
        BoxResourceHub boxresourcehub = new BoxResourceHub();
        new BoxJSONParser(boxresourcehub);
        BoxConfig boxconfig = (new BoxConfigBuilder()).build();
        BoxApiSession session = new BoxApiSession("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", boxconfig);
        session.setAuthData(createOAuthToken(connectionInfo.proxyHost, connectionInfo.proxyPassword, Integer.valueOf(3600), "bearer"));
        UserRequest userrequest = new UserRequest();
        try {
            BoxUser boxuser = session.usersApi.getCurrentUser(userrequest);
            if (StringUtils.isEmpty(boxuser.getJobTitle()))
                return boxuser.getName();
            else
                return boxuser.getJobTitle();
        } catch (TokenException tokenexception) {
            tokenexception.printStackTrace();
        } catch (BoxApiException boxapiexception) {
            boxapiexception.printStackTrace();
        } catch (BoxAuthException boxauthexception) {
            boxauthexception.printStackTrace();
        }
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String projection[])
            throws IOException {
        // Polls once a second while busy is set; an interrupt returns null instead of a cursor.
        while (busy)
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

        List<NetworkFile> list;
        String networkPath;
        String parentPath;
        String sortBy;
        boolean multiSelect;
        boolean ascending;
        networkPath = uri.getQueryParameter("network_path");
        parentPath = uri.getQueryParameter("parent_path");
        multiSelect = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        sortBy = uri.getQueryParameter("sort_by");
        ascending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
        list = new ArrayList<NetworkFile>();
        boolean resolvedByName;
        try {
            // toBoxId gives "0" for an empty path or "/", and null when the last segment holds no
            // NUL, which sends plain name paths to findFolderId.
            String id = toBoxId(networkPath);
            resolvedByName = false;
            if (StringUtils.isEmpty(id)) {
                id = findFolderId(networkPath);
                resolvedByName = true;
            }
            if (StringUtils.isEmpty(id))
                throw new IOException("The specified path is invalid.");
            if (resolvedByName) {
                String trimmedPath;
                if (networkPath.endsWith("/"))
                    trimmedPath = networkPath.substring(0, networkPath.length() - 1);
                else
                    trimmedPath = networkPath;
                // Rewrites the path into the id-bearing form: "/Docs/Work/" resolved to id 42
                // becomes "/Docs/Work", a NUL, "42/".
                networkPath = (new StringBuilder()).append(trimmedPath).append('\0').append(id).append("/").toString();
            }
            try {
                client.foldersApi.getFolder(id, null);
            } catch (Exception openError) {
                // Folder cannot be opened: fall back to the root
                Log.e("BoxSession", StringUtils.nullToEmpty(openError.getMessage()), openError);
                // Both paths are reset together so the cursor describes the root listing that
                // follows.
                id = "0";
                networkPath = "/";
                parentPath = "/";
            }
            ItemRequest itemrequest = ItemRequest.create();
            itemrequest.fields.addField("name");
            itemrequest.fields.addField("permissions");
            itemrequest.fields.addField("size");
            itemrequest.fields.addField("created_at");
            itemrequest.fields.addField("modified_at");
            itemrequest.fields.addField("created_by");
            itemrequest.fields.addField("owned_by");
            Iterator<BoxTypedObject> iterator = client.foldersApi.getFolderItems(id, itemrequest).getEntries().iterator();
            while (iterator.hasNext()) {
                BoxTypedObject boxtypedobject = iterator.next();
                // Entries take parentPath as their parent path, which is "/" when the fallback to
                // the root happened.
                list.add(toNetworkFile(boxtypedobject, parentPath));
            }

            FileSorter.sort(list, sortBy, ascending);
            // On failure below, the cursor still carries the entries gathered so far along with
            // the mapped error, instead of throwing.
            return buildListingCursor(list, projection, multiSelect, networkPath, parentPath, null);
        } catch (Exception exception) {
            return buildListingCursor(list, projection, multiSelect, networkPath, parentPath, toIOException(exception));
        }
    }

    /**
     * Box folders become non-file entries of size 0, read-only when their creator's login differs
     * from userLogin; every other item counts as a file and is never read-only. Names take the
     * form name, NUL, id, and the modified time falls back to the created time.
     */
    private NetworkFile toNetworkFile(BoxTypedObject object, String parentPath)
            throws BoxApiException, BoxAuthException, TokenException {
        boolean isFile = false;
        boolean readOnly;
        String modifiedAt;
        String permissions;
        String networkName;
        long size;
        if (object instanceof BoxFolder) {
            readOnly = ((BoxFolder) object).getCreatedBy().getLogin().equals(userLogin) ^ true;
            BoxFolder folder = ((BoxFolder) object);
            networkName = (new StringBuilder()).append(folder.getName()).append('\0').append(folder.getId()).toString();
            modifiedAt = folder.getModifiedAt();
            if (modifiedAt == null) {
                modifiedAt = folder.getCreatedAt();
            }
            permissions = permissionString(folder.getPermissions(), false);
            size = 0L;
        } else {
            if (object instanceof BoxFile) {
                BoxFile file = (BoxFile) object;
                networkName = file.getName() + '\0' + file.getId();
                size = file.getSize().longValue();
                if (file.getModifiedAt() == null)
                    modifiedAt = file.getCreatedAt();
                else
                    modifiedAt = file.getModifiedAt();
                permissions = permissionString(file.getPermissions(), true);
            } else {
                BoxItem item = (BoxItem) object;
                networkName = item.getName() + '\0' + item.getId();
                size = item.getSize().longValue();
                if (item.getModifiedAt() == null)
                    modifiedAt = item.getCreatedAt();
                else
                    modifiedAt = item.getModifiedAt();
                permissions = permissionString(item.getPermissions(), true);
            }
            readOnly = false;
            isFile = true;
        }
        NetworkFile networkfile = new NetworkFile(networkName, parentPath, isFile);
        networkfile.size = size;
        // permissions carries the permission string from permissionString.
        networkfile.permissions = permissions;
        if (!StringUtils.isEmpty(modifiedAt))
            try {
                networkfile.lastModified = dateFormat.parse(modifiedAt).getTime();
            } catch (ParseException parseexception) {
                parseexception.printStackTrace();
            }
        // Set to 1 for every entry without counting children.
        networkfile.childCount = 1;
        networkfile.readOnly = readOnly;
        return networkfile;
    }

    /**
     * Produces "R" or "-", a space, then "W" or "-": a folder that allows download, delete and
     * rename but not upload gives "R -". With no permissions data the result is "R-", without the
     * space.
     */
    private static String permissionString(BoxItemPermissions permissions, boolean isFile) {
        if (permissions == null) {
            return "R-";
        }
        boolean canWrite = true;
        boolean canRead;
        if (isFile) {
            canRead = permissions.canPreivew() && permissions.canDownload();
            if (!permissions.canDelete() || !permissions.canRename()) {
                canWrite = false;
            }
        } else {
            canRead = permissions.canDownload();
            if (!permissions.canDelete() || !permissions.canRename() || !permissions.canUpload()) {
                canWrite = false;
            }
        }
        return new StringBuilder().append(canRead ? "R " : "- ").append(canWrite ? "W" : "-").toString();
    }

    // Paths carry the Box id after a NUL separator; the root maps to "0"
    private static String toBoxId(String path) {
        // The id is whatever follows the first NUL in the segment returned by
        // ArchiveJobRunner.lastPathSegment; a segment with no NUL yields null.
        if (StringUtils.isEmpty(path) || path.equals("/")) {
            return "0";
        } else {
            path = ArchiveJobRunner.lastPathSegment(path);
            int separator = path.indexOf('\0');
            if (separator == -1)

                return null;
            else
                return path.substring(separator + 1, path.length());
        }
    }

    /**
     * Resolves a slash-separated name path from the root by case-insensitive folder names, keeping
     * every match at each level because Box allows folders whose names differ only in case.
     * Example: "Docs/Work" with root folders "docs" (5) and "Docs" (9) keeps both, then collects
     * every "work" under either and returns the first; a level with no match returns null.
     */
    private String findFolderId(String path)
            throws IOException {
        try {
            // Only one leading and one trailing slash are removed before splitting.
            if (path.startsWith("/"))
                path = path.substring(1, path.length());
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            String names[] = path.split("/");
            List<String> ids = new ArrayList<String>();
            ItemRequest itemrequest = ItemRequest.create();
            itemrequest.fields.addField("name");

            for (Iterator<BoxTypedObject> iterator = client.foldersApi.getFolderItems("0", itemrequest).getEntries().iterator(); iterator.hasNext(); ) {
                BoxTypedObject boxtypedobject = iterator.next();
                if (boxtypedobject instanceof BoxFolder) {
                    if (((BoxFolder) boxtypedobject).getName().equalsIgnoreCase(names[0]))
                        ids.add(boxtypedobject.getId());
                }
            }

            if (ids.size() == 0)
                return null;
            if (ids.size() > 0 && names.length == 1)
                return ids.get(0);
            for (int i = 1; i < names.length; i++) {
                if (ids.size() > 0) {
                    ids = findChildFolderIds(ids, names[i]);
                    if (ids.size() == 0)
                        return null;
                }
            }
            return ids.get(0);
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Lists each candidate folder in turn and collects the ids of child folders named folderName,
     * ignoring case, keeping the order of the candidates.
     */
    private List<String> findChildFolderIds(List<String> folders, String folderName)
            throws IOException {
        List<String> ids = new ArrayList<>();
        try {
            for (String folderId : folders) {
                ItemRequest itemrequest = ItemRequest.create();
                itemrequest.fields.addField("name");
                Iterator iterator = client.foldersApi.getFolderItems(folderId, itemrequest).getEntries().iterator();
                while (iterator.hasNext()) {
                    BoxTypedObject boxtypedobject = (BoxTypedObject) iterator.next();
                    if ((boxtypedobject instanceof BoxFolder) && ((BoxFolder) boxtypedobject).getName().equalsIgnoreCase(folderName))
                        ids.add(boxtypedobject.getId());
                }
            }

        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return ids;
    }

    static {
        // Status codes map to the same texts the phrase checks use; 403 and 409 share one text,
        // and 507 is given as a raw number mapped to the storage-space text.
        errorMessages = ImmutableMap.<Integer, String>builder().put(Integer.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), "File or directory name not allowed.").put(Integer.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), "Bad or expired access token.").put(Integer.valueOf(HttpURLConnection.HTTP_FORBIDDEN), "Cannot create a file when that file already exists.").put(Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND), "The specified path is invalid.").put(Integer.valueOf(HttpURLConnection.HTTP_CONFLICT), "Cannot create a file when that file already exists.").put(Integer.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY), "Cannot connect to remote server.").put(Integer.valueOf(HttpURLConnection.HTTP_UNAVAILABLE), "Cannot connect to remote server.").put(Integer.valueOf(507), "Insufficient storage space on server or file busy.").build();
    }

}
