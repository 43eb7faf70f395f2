/*
 * Connects the app's network file manager to a remote cloud storage account through
 * FourSharedClient, using an OAuth token pair read from ServerSettings. Remote entries travel as
 * path strings whose last segment is the name, a NUL character, then the remote id; toNetworkFile
 * builds such names and extractId reads the id back. query lists one folder into a cursor,
 * copyFile downloads or uploads whole trees while reporting byte progress to a JobThread, and
 * delete removes trees children first. authenticate must run before most calls, since it fills
 * rootId, userId and maxFileSize. Failures are turned into IOExceptions with user-facing text by
 * wrapException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.apache.http.conn.EofSensorInputStream;
import org.openintents.filemanager.network.NetworkFile;
import org.xzip.android.archiver.R;

/**
 * Instance state is filled in two steps: the constructor gives apiClient its token pair, and
 * authenticate later caches the account's root folder id, user id and upload limit.
 */
public final class FourSharedFileProvider extends CloudSession
{
    /**
     * Pattern for the modified strings that toNetworkFile parses; their day and month names are
     * English whatever the device's language.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    private static OAuthConsumer CONSUMER = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY",
                                                                  "YOUR_CONSUMER_SECRET");
    private static OAuthProvider ENDPOINTS = new DefaultOAuthProvider("https://api.4shared.com/v1/oauth/initiate",
                                                                     "https://api.4shared.com/v1/oauth/token",
                                                                     "https://api.4shared.com/v1/oauth/authorize");
    /**
     * Keyed by HTTP status; wrapException consults it only for an ApiException whose errorCode is
     * empty.
     */
    private static Map<Integer, String> HTTP_ERROR_MESSAGES;
    /**
     * Keyed by the service's error code string. A code absent here gives null, and wrapException
     * then uses the generic connection message instead of falling back to the HTTP status map.
     */
    private static Map<String, String> API_ERROR_MESSAGES;
    /**
     * Compared against local file length in bytes by uploadFile; it stays 0 until authenticate
     * sets it from the user record.
     */
    private long maxFileSize;
    private String accessToken;
    private String accessSecret;
    /**
     * Id of the account's root folder; extractId returns it for an empty or "/" path, and query
     * compares against it to decide whether to add the shared-with-me entry.
     */
    private String rootId;
    /**
     * Compared with the ownerId of remote folders and files to decide write access and the "RW" or
     * "R-" permission string.
     */
    private String userId;
    private FourSharedClient apiClient;

    static
    {
        // ImmutableMap's builder throws on duplicate keys at build time, so each status may be put
        // only once; the forbidden and conflict statuses simply share one message.
        HTTP_ERROR_MESSAGES = ImmutableMap.<Integer, String>builder().
                    put(HttpURLConnection.HTTP_BAD_REQUEST, "File or directory name not allowed.").
                    put(HttpURLConnection.HTTP_UNAUTHORIZED, "Bad or expired access token.").
                    put(HttpURLConnection.HTTP_FORBIDDEN, "Cannot create a file when that file already exists.").
                    put(HttpURLConnection.HTTP_NOT_FOUND, "The specified path is invalid.").
                    put(HttpURLConnection.HTTP_CONFLICT, "Cannot create a file when that file already exists.").
                    put(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot connect to remote server.").
                    put(HttpURLConnection.HTTP_UNAVAILABLE, "Cannot connect to remote server.").
                    put(507, "Insufficient storage space on server or file busy.").build();
        API_ERROR_MESSAGES = ImmutableMap.<String, String>builder().
                    put("0100", "Insufficient storage space on server or file busy.").
                    put("0101", "Insufficient storage space on server or file busy.").
                    put("0201", "Cannot create a file when that file already exists.").
                    put("0202", "Cannot create a file when that file already exists.").
                    put("0205", "Invalid file size.").
                    put("0206", "Invalid file size.").
                    put("0300", "Bad or expired access token.").
                    put("0301", "Not enough permissions.").
                    put("0302", "Not enough permissions.").
                    put("0303", "Not enough permissions.").
                    put("0306", "Not enough permissions.").
                    put("0307", "Not enough permissions.").
                    put("0400", "The specified path is invalid.").
                    put("0402", "The specified path is invalid.").build();
    }

    public FourSharedFileProvider(JobThread controller, Context context, ServerSettings settings)
    {
        super(controller, context, settings);
        // The OAuth access token and secret are stored in the proxyHost and proxyPassword fields
        // of the saved settings.
        accessToken = settings.proxyHost;
        accessSecret = settings.proxyPassword;
        // Only the token pair is set here; the first remote request is made by authenticate or a
        // later call.
        apiClient = new FourSharedClient("YOUR_CONSUMER_KEY",
                                         "YOUR_CONSUMER_SECRET");
        apiClient.accessToken = accessToken;
        apiClient.tokenSecret = accessSecret;
    }

    /**
     * Known phrases in the message are checked first. Otherwise an ApiException is mapped by
     * errorCode, or by HTTP status when errorCode is empty, and anything unmapped becomes
     * "Connection error occured.". Example: an ApiException with status 404 and no errorCode gives
     * errorPrefix + "The specified path is invalid., with 4sync reply code: 404".
     */
    private static IOException wrapException(Exception e)
    {
        String remoteMessage = e.getMessage();
        // A message that already carries errorPrefix was built here before, so it is only wrapped
        // again and never re-mapped. An empty message also skips mapping.
        if (!StringUtils.isEmpty(remoteMessage) && !remoteMessage.contains(errorPrefix))
        {
            // statusCode stays 0 unless an ApiException reaches the mapping branch, so a phrase
            // match or a plain exception reports code 0.
            String text = null;
            int statusCode = 0;

            // Phrases are tested in this order and the first match wins; a message containing both
            // "Invalid file size." and "Not enough permissions." yields "Invalid file size.".
            // These checks also catch the IOExceptions that other methods create with these exact
            // texts.
            if (remoteMessage.contains("Invalid file size."))
                text = "Invalid file size.";
            else if (remoteMessage.contains("Not enough permissions."))
                text = "Not enough permissions.";
            else if (remoteMessage.contains("The specified path is invalid."))
                text = "The specified path is invalid.";
            else if (remoteMessage.contains("File or directory name not allowed."))
                text = "File or directory name not allowed.";
            else if (remoteMessage.contains("Bandwidth limit reached"))
                text = "Bandwidth limit reached";
            else if (e instanceof ApiException)
            {
                ApiException ae = (ApiException) e;
                statusCode = ae.statusCode;
                // A non-empty errorCode takes precedence over the status; for example code "0301"
                // with status 403 gives "Not enough permissions." rather than the forbidden-status
                // text.
                if (!StringUtils.isEmpty(ae.errorCode))
                    text = API_ERROR_MESSAGES.get(ae.errorCode);
                else if (StringUtils.isEmpty(text))
                    text = HTTP_ERROR_MESSAGES.get(statusCode);
            }

            if (text == null) text = "Connection error occured.";
            // After the null fallback text is never empty, so a message that reaches this point is
            // always rebuilt with errorPrefix and the status code. Example: new IOException("Not
            // enough permissions.") becomes errorPrefix + "Not enough permissions." followed by
            // the reply-code suffix with 0.
            if (!StringUtils.isEmpty(text))
            {
                return (IOException) new IOException(errorPrefix + text + ", with 4sync reply code: " + statusCode)
                        .initCause(e);
            }
        }
        // Reached only for an empty message or one that already contains errorPrefix; the original
        // exception becomes the cause and its toString becomes the message.
        return new IOException(e);
    }

    @Override
    public boolean connect() throws IOException
    {
        // The client already holds the token pair, so no separate connection step is performed.
        return true;
    }

    @Override
    public boolean logout() throws IOException
    {
        return false;
    }

    @Override
    public boolean closeConnection() throws IOException
    {
        return false;
    }

    @Override
    public boolean isAlive() throws IOException
    {
        return false;
    }

    @Override
    public boolean authenticate(String password) throws IOException
    {
        try
        {
            // The current user's record provides the root folder id, upload size limit and user id
            // that later calls depend on; the password argument is not used.
            UserInfo userInfo = apiClient.getUser();
            rootId = userInfo.rootFolderId;
            maxFileSize = userInfo.uploadSizeLimit;
            userId = userInfo.id;
            return true;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * True when the id still resolves, through the file call or the folder call as chosen by
     * isFile.
     */
    @Override
    public boolean exists(String path, String itemPath) throws IOException
    {
        try
        {
            // When isFile returns false, including when its file lookup throws, the id is looked
            // up as a folder, and an error from that lookup is wrapped and thrown rather than
            // turned into false.
            FolderInfo folder = null; String id = extractId(itemPath);
            if (isFile(null, itemPath))
                return (apiClient.getFile(id) != null);
            else
                folder = apiClient.getFolder(id);
            return (folder != null);
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public String makeFolder(String path, String filename) throws IOException
    {
        try
        {
            // The parent folder id comes from the last segment of path, or rootId for an empty or
            // "/" path.
            String id = extractId(path);
            FolderInfo folder = apiClient.createFolder(id, filename);
            // A created folder not owned by the current user is refused; this IOException is
            // caught below and, as it is not an ApiException, passes straight to wrapException,
            // whose phrase check maps it.
            if (!userId.equals(folder.ownerId))
                throw new IOException("Not enough permissions.");
            if (folder != null)
                return filename + '\0' + folder.id;
            return null;
        }
        catch (Exception e)
        {
            // Any ApiException whose code is neither "0100" nor "0101" is reported as a disallowed
            // name; those two codes and non-API errors go to wrapException unchanged, where the
            // two codes map to the storage-space message.
            if ((e instanceof ApiException && !"0100".equals(((ApiException) e).errorCode)) &&
                    (e instanceof ApiException && !"0101".equals(((ApiException) e).errorCode)))
                throw wrapException(new IOException("File or directory name not allowed."));
            throw wrapException(e);
        }
    }

    @Override
    public boolean isFile(String path, String itemPath) throws IOException
    {
        // Both the id and the local name come from itemPath; the path argument is not used.
        String id = extractId(itemPath);
        try
        {
            FileInfo info = apiClient.getFile(id);
            // The id must resolve to a file and the file's remote name must equal the local name
            // in itemPath, so an id that resolves but carries a different name counts as not a
            // file.
            if ((info != null) && getLocalName(itemPath).equals(info.name))
                return true;
        }
        catch (Exception e)
        {
            // Any exception from the lookup counts as "not a file", which makes exists,
            // renameFile, copyFile and delete try the id as a folder next.
            return false;
        } return false;
    }

    @Override
    public boolean renameFile(String path, String from, String to) throws IOException
    {
        try
        {
            FileInfo fileInfo = null;
            FolderInfo folderInfo = null;
            String id = extractId(from);
            if (isFile(path, from))
            {
                // Renaming is allowed only for items the current user owns; success means the
                // client returned a non-null record.
                if (userId.equals((fileInfo = apiClient.getFile(id)).ownerId))
                    return (apiClient.renameFile(id, to) != null);
                else
                    throw wrapException(new IOException("Not enough permissions."));
            }
            else
            {
                if (userId.equals((folderInfo = apiClient.getFolder(id)).ownerId))
                    return (apiClient.renameFolder(id, to) != null);
                else
                    throw wrapException(new IOException("Not enough permissions."));
            }
        }
        catch (Exception e)
        {
            // An HTTP 500 reply during rename is reported to the user as a disallowed name; other
            // errors keep their own mapping.
            if (e instanceof ApiException && (((ApiException) e).statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR))
                throw wrapException(new IOException("File or directory name not allowed."));
            throw wrapException(e);
        }
    }

    @Override
    public String getAccountName(String accessToken) throws IOException
    {
        try
        {
            UserInfo userInfo = apiClient.getUser();
            // Names are joined with a space, so two empty names give " ", which trims to empty and
            // selects the email instead.
            String userName = userInfo.firstName + " " + userInfo.lastName;
            return (StringUtils.isEmpty(userName.trim()) ? userInfo.email : userName);
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private List<NetworkFile> listFiles(String path) throws IOException
    {
        List<NetworkFile> files = new ArrayList<NetworkFile>(); String id;

        try
        {
            // "sharedWithMeFolder" is the id of the virtual entry that query adds at the root;
            // listing it enumerates the user's shares instead of a real folder.
            if (!"sharedWithMeFolder".equals(id = extractId(path)))
            {
                int offset = 0;
                List<FileInfo> fileList = null;
                List<FolderInfo> folderList = null;

                // Pages are fetched 100 at a time and paging stops at the first page shorter than
                // 100. Example: 230 subfolders take three calls returning 100, 100 and 30; exactly
                // 200 take a third call that returns 0 entries.
                do
                {
                    folderList = apiClient.listSubfolders(id, offset);
                    for (FolderInfo folder : folderList)
                    {
                        // Everything listed beneath the shared-with-me entry is marked read-only
                        // because its path contains the marker; the given path becomes each
                        // entry's parent path.
                        files.add(toNetworkFile(folder, path, path.contains("sharedWithMeFolder")));
                    } offset += 100;
                }
                while ((folderList != null) && (folderList.size() == 100));
                offset = 0;

                // Files are listed after all subfolders, restarting the offset at 0 for the second
                // listing.
                do
                {
                    fileList = apiClient.listFiles(id, offset);
                    for (FileInfo file : fileList)
                    {
                        files.add(toNetworkFile(file, path, path.contains("sharedWithMeFolder")));
                    } offset += 100;
                }
                while ((fileList != null) && (fileList.size() == 100));
            }
            else
            {
                for (ShareInfo share : apiClient.listShares())
                {
                    String contentId = share.contentId;
                    // Each share is fetched individually by its content id, as a file when its
                    // type is "file" and as a folder otherwise.
                    if (share.type.equals("file"))
                        files.add(toNetworkFile(apiClient.getFile(contentId), path, true));
                    else
                        files.add(toNetworkFile(apiClient.getFolder(contentId), path, true));
                }
            }
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
        return files;
    }

    /**
     * Entries flagged isFile contribute their size. The others are listed and summed
     * recursively.
     */
    private long sizeOf(String path, List<NetworkFile> selected) throws IOException
    {
        try
        {
            long size = 0;
            for (NetworkFile file : selected)
                size += (!file.isFile ? sizeOf(path + file.name + File.separator,
                                                  listFiles(path + file.name + File.separator)) : file.size);
            return size;
        }
        catch (IOException e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public boolean copyFile(NetCopyTask request, JobThread controller) throws IOException
    {
        try
        {
            // When toIndex is 0 the entries in request.files are remote and are downloaded into
            // the local request.target; when fromIndex is 0 they are local names under
            // request.source uploaded to the remote request.target. If neither index is 0 nothing
            // is transferred and true is still returned.
            if (request.toIndex == 0)
            {
                List<NetworkFile> selected = new ArrayList<NetworkFile>();
                for (String filename : request.files)
                {
                    String id = extractId(filename);
                    if (isFile(null, filename))
                        selected.add(toNetworkFile(apiClient.getFile(id), request.target, false));
                    else
                        selected.add(toNetworkFile(apiClient.getFolder(id), request.target, false));
                }
                // The whole tree's size is computed before transfer starts so every progress
                // percentage uses the same total; this costs one extra remote listing per folder.
                long total = sizeOf(request.source, selected);
                downloadEntries(controller, request.source, request.target, selected, 0, total);
            }
            else if (request.fromIndex == 0)
            {
                File[] files = new File[request.files.size()];
                for (int i = 0; i < request.files.size(); i++)
                    files[i] = new File(request.source, request.files.get(i));
                // The local total comes from FileUtils.computeSize over the selected files under
                // request.source.
                long total = FileUtils.computeSize(files, controller);
                uploadEntries(controller, request.source, request.target, request.files, 0, total);
            }
            return true;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public boolean delete(NetDeleteTask request, JobThread controller) throws IOException
    {
        try
        {
            // Each name is resolved to a fresh remote record; these entries are built with
            // readOnly false, so only entries listed under the shared-with-me marker can trigger
            // the read-only refusal.
            List<NetworkFile> selected = new ArrayList<NetworkFile>();
            for (String filename : request.names)
            {
                String id = extractId(filename);
                if (isFile(null, filename))
                    selected.add(toNetworkFile(apiClient.getFile(id), request.path, false));
                else
                    selected.add(toNetworkFile(apiClient.getFolder(id), request.path, false));
            }
            // Progress runs from 0.0 to 1.0 across the whole selection and is scaled to a
            // percentage inside deleteEntries.
            deleteEntries(controller, selected, 0.0, 1.0);
            return true;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private boolean deleteEntries(JobThread controller, List<NetworkFile> selected, 
                                  double progress, double total) throws IOException
    {
        // unit is each top-level entry's share of total. A folder's children share its unit in the
        // recursive call, and the folder's unit is added here once it is deleted.
        double unit = total / selected.size();
        // Example: two top-level entries get unit 0.5; if the first is a folder holding two files,
        // those report 25 and 50 percent, and deleting the folder leaves 50 percent before the
        // second entry. With an empty list the division gives infinity, but the loop body never
        // runs.
        try
        {
            for (NetworkFile file : selected)
            {
                // The first read-only entry stops the whole delete; entries processed before it
                // are already gone.
                if (file.readOnly)
                {
                    throw wrapException(new IOException("Not enough permissions."));
                }
                // Cancellation is checked before each entry, so a cancel takes effect between
                // deletions, not in the middle of one.
                controller.checkCancelled();
                if (file.isFile)
                {
                    apiClient.deleteFile(extractId(file.name));
                    progress += unit;
                }
                else
                {
                    // Only the entry's name is passed; listFiles reads the folder id from its
                    // "name, NUL, id" form.
                    List<NetworkFile> children = listFiles(file.name);
                    if (children.size() > 0)
                    {
                        // Children are deleted before their folder, and the recursion reports
                        // progress from the current value within this entry's unit.
                        deleteEntries(controller, children, progress, unit);
                    }
                    apiClient.deleteFolder(extractId(file.name));
                    progress += unit;
                }
                controller.setProgress((int) (100.0 * progress));
            }
            return true;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private long downloadEntries(final JobThread controller, String path, String target,
                                 List<NetworkFile> selected, long bytesWrite, final long total) throws IOException
    {
        try
        {
            File output = null;
            for (NetworkFile file : selected)
            {
                // childOf rejects names that resolve outside the local target folder before
                // anything is written.
                output = childOf(target, file.getName());
                if (!file.isFile)
                {
                    // Entries not flagged isFile are mirrored as a local folder, and their
                    // listing is downloaded into it.
                    String entry = path + file.name + File.separator;
                    // The local folder path returned here becomes the target for this entry's
                    // children.
                    String child = FolderChildCreator.createFolders(output,
                                               FileManagerNameResolver.instance).getPath();
                    List<NetworkFile> children = listFiles(entry);
                    if (children.size() > 0)
                    {
                        bytesWrite = downloadEntries(controller, entry, child, children, bytesWrite, total);
                    }
                }
                else
                {
                    // downloadFile returns the running byte total, or -1 when fewer bytes arrived
                    // than the remote size says.
                    bytesWrite = downloadFile(controller, target, file.name, bytesWrite, total);
                    if (bytesWrite == -1)
                    {
                        throw wrapException(new IOException("Bandwidth limit reached"));
                    }
                }
                // The total > 0 guard avoids division by zero for an empty selection. Example: 512
                // of 2048 bytes done reports 25 percent.
                if (total > 0)
                    controller.setProgress((int) (100L * bytesWrite / total));
            }
            return bytesWrite;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private long downloadFile(final JobThread controller, final String path, String filename,
                              final long bytesWrite, final long total) throws IOException
    {
        // Data goes to writer.partFile and is committed only after the copy and both closes finish
        // without error and the whole file has arrived. writer.close runs in every case.
        PartFileWriter writer = new PartFileWriter(childOf(path, getLocalName(filename)),
                                                   FileManagerNameResolver.instance);
        try
        {
            // Bytes are written to the part file, never straight to the final name.
            final OutputStream out = new FileOutputStream(writer.partFile);
            InputStream in = null;
            Long received;

            try
            {
                String id = extractId(filename);
                // The remote record is fetched first so getResult can compare the bytes received
                // with the expected size.
                final FileInfo remoteFile = apiClient.getFile(id);
                in = openFileStream(filename);
                // ByteStreams.readBytes passes each chunk to processBytes until end of stream,
                // since processBytes always returns true, and then returns getResult.
                received = ByteStreams.readBytes(in, new ByteProcessor<Long>()
                {
                    // The counter starts at the bytes already copied in this job, so progress is
                    // cumulative. Example: with bytesWrite 1000, a 500-byte file and total 2000, a
                    // complete read ends at 1500, or 75 percent; if only 300 bytes arrive the
                    // result is -1.
                    private long received = bytesWrite;

                    @Override
                    public boolean processBytes(byte[] data, int off, int size) throws IOException
                    {
                        out.write(data, off, size);
                        received += size;
                        if (total != 0) controller.setProgress((int) (received * 100 / total));
                        return true;
                    }

                    // -1 tells the caller that the download stopped before the whole file arrived
                    @Override
                    public Long getResult()
                    {
                        return ((received - bytesWrite < remoteFile.size) ? -1L : received);
                    }
                });
            }
            catch (Exception e)
            {
                throw wrapException(e);
            }
            finally
            {
                // An EofSensorInputStream from Apache HttpClient is aborted rather than closed,
                // which drops the connection instead of reading any remaining response body.
                if (in instanceof EofSensorInputStream)
                    ((EofSensorInputStream) in).abortConnection();
                else if (in != null) in.close();
                out.close();
            }
            // A result of -1 leaves the part file uncommitted, and downloadEntries turns it into
            // the bandwidth-limit error.
            if (received != -1L) writer.commit();
            return received;
        }
        finally
        {
            writer.close();
        }
    }

    private long uploadEntries(JobThread controller, String path,
                               String target, List<String> files,
                               long bytesWrite, long total) throws IOException
    {
        try
        {
            // The target folder's ownership is checked before any upload; recursion repeats this
            // check for every remote folder created on the way down.
            FolderInfo folderInfo = apiClient.getFolder(extractId(target));
            if (!userId.equals(folderInfo.ownerId))
                throw wrapException(new IOException("Not enough permissions."));
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }

        List<String> pathList = null;
        for (String file : files)
        {
            File currentFile = new File(path, file);

            // Anything that is not a regular local file, such as a directory, is recreated
            // remotely as a folder.
            if (currentFile.isFile())
                bytesWrite = uploadFile(controller, path, target, file, bytesWrite, total);
            else
            {
                pathList = new ArrayList<String>();
                String parent = path + file + File.separator;
                // makeFolder creates the remote folder and returns "name\0id", so child ends in a
                // segment that extractId can read.
                String child = target + makeFolder(target, file) + File.separator;
                // Only the child names are collected, since the recursive call rebuilds each file
                // from parent and name.
                for (File f : FileUtils.listChildren(new File(path, file)))
                    pathList.add(f.getName());
                // An empty local folder is still created remotely, but nothing is recursed into
                // it.
                if (pathList.size() > 0)
                    bytesWrite = uploadEntries(controller, parent,
                                               child, pathList,
                                               bytesWrite, total);
            }
            if (total > 0)
                controller.setProgress((int) (100L * bytesWrite / total));
        }

        return bytesWrite;
    }

    private long uploadFile(final JobThread controller, String source, String target,
                            String filename, final long bytesWrite, final long total) throws IOException
    {
        InputStream in = null; 
        FilterInputStream fileInputStream = null;
        if (StringUtils.isEmpty(target))
            target = "";
        // A trailing separator is appended when missing, so "Docs" becomes "Docs/" before its id
        // is read; an empty target stays empty and extractId then returns rootId.
        if ((target.length() > 0) && (target.lastIndexOf(File.separator) != (target.length() - 1)))
            target += "/";
        File file = new File(source, filename);
        String id = extractId(target);

        // maxFileSize stays 0 until authenticate has run, and until then any non-empty file is
        // rejected.
        try
        {
            in = new FileInputStream(file);
            // Reject files larger than the account's upload size limit
            if (file.length() > maxFileSize)
                throw wrapException(new IOException("Invalid file size."));

            // The wrapper counts bytes as the client reads them; FilterInputStream's single-array
            // read delegates to the three-argument read, so both overrides together see every
            // read.
            fileInputStream = new FilterInputStream(in) {
                // Starts at the bytes already transferred in this job, so the percentage covers
                // the whole upload, not just this file.
                long uploaded = bytesWrite;
                @Override
                public int read(byte[] buffer, int bOff, int bLen) throws IOException {
                    int size = super.read(buffer, bOff, bLen);
                    // End of stream returns -1, which is not counted.
                    if (size > 0) countBytes(size); return size;
                }
                @Override
                public int read() throws IOException {
                    int value = super.read();
                    if (value >= 0) countBytes(1); return value;
                }
                private void countBytes(int value) {
                    uploaded += value;
                    if (total != 0) controller.setProgress((int)(uploaded*100/total));
                }
            };

            apiClient.uploadFile(id, file.getName(), file.length(), fileInputStream);
            // The new running total adds the local file length, not a count of bytes actually
            // sent.
            return (bytesWrite + file.length());
        }
        catch (Exception e)
        {
            // As in makeFolder, API errors other than the two storage codes are reported as a
            // disallowed name.
            if (e instanceof ApiException && !"0100".equals(((ApiException) e).errorCode) &&
                (e instanceof ApiException && !"0101".equals(((ApiException) e).errorCode)))
                throw wrapException(new IOException("File or directory name not allowed."));
            throw wrapException(e);
        }
        finally
        {
            // Closing the underlying FileInputStream releases the file that the wrapper reads
            // from.
            if (in != null) in.close();
        }
    }

    @Override
    public String getShareLink(String path) throws IOException
    {
        try
        {
            String id = extractId(path);
            // Files return their download page and folders their folder link, both taken from the
            // remote record.
            if (isFile(null, path))
                return apiClient.getFile(id).downloadPage;
            else
                return apiClient.getFolder(id).folderLink;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    /**
     * FolderInfo items (from the folder calls) become entries created with false, and FileInfo
     * items (from the file calls) become entries with true and a size. Any other item gives null.
     * permissions carries ownership: "RW" for the user's own items, "R-" otherwise. A modified time
     * that fails to parse leaves lastModified unset.
     */
    private NetworkFile toNetworkFile(RemoteItem item, String parentPath, boolean readOnly)
    {
        if (item instanceof FolderInfo)
        {
            FolderInfo info = (FolderInfo) item;
            // The entry name carries the remote id after a NUL so that extractId can recover it
            // from any path that ends with this entry.
            NetworkFile networkFile = new NetworkFile((info.name + '\0' + info.id), parentPath, false);
            if (!StringUtils.isEmpty(info.modified))
            {
                try
                {
                    networkFile.lastModified = DATE_FORMAT.parse(info.modified).getTime();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            networkFile.permissions = (info.ownerId.equals(userId) ? "RW" : "R-");
            // Real folders report one child regardless of contents; only the virtual shared entry
            // built in query reports 0.
            networkFile.readOnly = readOnly; networkFile.childCount = 1;
            return networkFile;
        }
        else if (item instanceof FileInfo)
        {
            NetworkFile networkFile;
            FileInfo info = (FileInfo) item;
            networkFile = new NetworkFile((info.name + '\0' + info.id), parentPath, true);
            if (!StringUtils.isEmpty(info.modified))
            {
                try
                {
                    networkFile.lastModified = DATE_FORMAT.parse(info.modified).getTime();
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            networkFile.permissions = (info.ownerId.equals(userId) ? "RW" : "R-");
            // Only files carry a size, which sizeOf and the copy progress depend on.
            networkFile.size = info.size; networkFile.readOnly = readOnly;
            networkFile.childCount = 1; return networkFile;
        }
        return null;
    }

    private static File childOf(String base, String name) throws IOException
    {
        // With a null base the child is relative to the working directory, matching new File("");
        // with an empty base Java resolves it against "/", matching the separator used for
        // baseDir.
        File child = new File(base, name);
        File baseDir = (base == null) ? new File("") : (base.isEmpty() ? new File(File.separator) : new File(base));
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String childPath = child.getCanonicalPath();
        // Canonical paths catch ".." and symbolic links. Example: base "/sdcard/d" and name "../x"
        // give "/sdcard/x", which lacks the prefix "/sdcard/d/" and is refused; a name resolving
        // to the base itself is refused by the length check.
        if (!childPath.startsWith(prefix) || childPath.length() <= prefix.length())
            throw new IOException("The specified path is invalid.");
        return child;
    }

    private String extractId(String entry)
    {
        if (!StringUtils.isEmpty(entry) && !entry.equals("/"))
        {
            // Only the last path segment counts; the id is everything after its first NUL
            // character.
            entry = ArchiveJobRunner.lastPathSegment(entry);
            int pos = entry.indexOf(0);
            // A segment without a NUL yields null, which query treats as a plain name path to
            // resolve. Example: a last segment of "Sub", NUL, "7" gives "7".
            return (pos != -1 ? entry.substring(pos + 1, entry.length()) : null);
        }
        else // We're in Root
            return rootId;
    }

    private String resolvePath(String entry) throws IOException
    {
        try
        {
            // Only one leading and one trailing slash are removed before splitting into folder
            // names.
            if (entry.startsWith("/")) entry = entry.substring(1, entry.length());
            if (entry.endsWith("/")) entry = entry.substring(0, entry.length() - 1);

            String[] parts = entry.split("/");
            List<String> entries = new ArrayList<String>();

            // Matching starts under the root, compares names case-insensitively and searches only
            // the page of subfolders returned at offset 0.
            List<FolderInfo> folders = apiClient.listSubfolders(rootId, 0);
            for (FolderInfo folder : folders)
                if (folder.name.equalsIgnoreCase(parts[0])) entries.add(folder.id);
            if (entries.size() == 0) return null;
            if (entries.size() > 0 && parts.length == 1) return entries.get(0);

            // Each further name narrows the candidates to matching subfolders of every current
            // candidate. Example: "/Work/Reports/" keeps root folders named "work" in any case,
            // then their subfolders named "reports", and returns the first; any level with no
            // match gives null.
            for (int i = 1; i < parts.length; i++)
            {
                if (entries.size() > 0)
                {
                    entries = filterByName(entries, parts[i]);
                    if (entries.size() == 0)
                        return null;
                }
            }
            return entries.get(0);
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private List<String> filterByName(List<String> source, String target) throws IOException
    {
        List<String> correspondents = new ArrayList<String>();
        try
        {
            for (String id : source)
            {
                // One listing call per candidate id; all same-named matches are kept, so several
                // branches can be followed at once.
                List<FolderInfo> folders = apiClient.listSubfolders(id, 0);
                for (FolderInfo folder : folders)
                {
                    if (folder.name.equalsIgnoreCase(target))
                        correspondents.add(folder.id);
                }
            }
            return correspondents;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    private InputStream openFileStream(String filename) throws IOException
    {
        try
        {
            final String id = extractId(filename);
            // downloadFile reads this stream to its end and checks the byte count against the
            // file's remote size.
            return apiClient.downloadRange(id, 0L, 0L);
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public InputStream openInputStream(long offset, Long end, String directory, String filename)
                                       throws IOException
    {
        try
        {
            String id = extractId(filename);
            // The range bounds are passed to the client unchanged; directory is not used because
            // the id alone identifies the file.
            return apiClient.downloadRange(id, offset, end);
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public long getFileSize(String directory, String filename) throws IOException
    {
        try
        {
            String id = extractId(filename);
            return apiClient.getFile(id).size;
        }
        catch (Exception e)
        {
            throw wrapException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] columns) throws IOException
    {
        // Waits in one-second steps while the session is busy; an interrupt abandons the query and
        // returns null instead of a cursor.
        while (this.busy)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace(); return null;
            }
        }
        String path = uri.getQueryParameter("network_path");
        String parentPath = uri.getQueryParameter("parent_path");
        boolean selectionMode = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        String sortingMode = uri.getQueryParameter("sort_by");
        boolean isAscending = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
        List<NetworkFile> files = new ArrayList<NetworkFile>();
        try
        {
            boolean resolvedByName = false;
            // A path built by this class ends in a "name, NUL, id" segment; a path without one
            // yields a null id and is resolved by folder names instead.
            String id = extractId(path);
            if (StringUtils.isEmpty(id))
            {
                id = resolvePath(path);
                resolvedByName = true;
            }
            if (StringUtils.isEmpty(id))
                throw new IOException("The specified path is invalid.");
            // The resolved id is appended after a NUL so the returned path has the same form as
            // the others. Example: "/Work/Reports/" with id "99" becomes "/Work/Reports", NUL,
            // "99", "/".
            if (resolvedByName)
            {
                if (path.endsWith("/"))
                    path = path.substring(0, path.length() - 1);
                path += '\0'; // The virtual-path is separated from the real-path by 0.
                path = path.concat(id).concat("/");
            }
            boolean isRoot = rootId.equals(id);
            if (!"sharedWithMeFolder".equals(id))
            {
                try
                {
                    // Fetching the folder and its first subfolder page checks that the id can be
                    // opened before the full listing starts.
                    apiClient.getFolder(id);
                    apiClient.listSubfolders(id, 0);
                }
                catch (Exception e)
                {
                    // If the folder can't be opened, switch back to root and list it
                    Log.e("ForShared", StringUtils.nullToEmpty(e.getMessage()), e);
                    // A non-API error or a 404 falls back to listing the root with both paths set
                    // to "/"; any other API error is rethrown and ends in the error cursor.
                    if (!(e instanceof ApiException) || ((ApiException) e).statusCode == HttpURLConnection.HTTP_NOT_FOUND)
                    {
                        id = rootId; path = parentPath = "/";
                    }
                    else
                        throw e;
                }

                int offset = 0;
                List<FileInfo> fileList = null;
                List<FolderInfo> folderList = null;

                // Same 100-entry paging as listFiles, except entries get parentPath rather than
                // path as their parent.
                do
                {
                    folderList = apiClient.listSubfolders(id, offset);
                    for (FolderInfo folder : folderList)
                        files.add(toNetworkFile(folder, parentPath, path.contains("sharedWithMeFolder")));
                    offset += 100;
                }
                while ((folderList != null) && (folderList.size() == 100));
                offset = 0;

                do
                {
                    fileList = apiClient.listFiles(id, offset);
                    for (FileInfo file : fileList)
                        files.add(toNetworkFile(file, parentPath, path.contains("sharedWithMeFolder")));
                    offset += 100;
                }
                while ((fileList != null) && (fileList.size() == 100));

                if (isRoot)
                {
                    // The root listing also gets a virtual read-only entry whose id is the shared
                    // marker; opening it later routes to the shares listing.
                    String sharedName = this.context.getString(R.string.shared_with_me);
                    NetworkFile virtualFile = new NetworkFile((sharedName + '\0' + "sharedWithMeFolder"),
                                                              parentPath, false);
                    virtualFile.size = 0; virtualFile.childCount = 0;
                    virtualFile.lastModified = 0;
                    virtualFile.readOnly = true;
                    virtualFile.permissions = "R-";

                    files.add(virtualFile);
                }
            }
            else
            {
                for (ShareInfo share : apiClient.listShares())
                {
                    String contentId = share.contentId;
                    if (share.type.equals("file"))
                        files.add(toNetworkFile(apiClient.getFile(contentId), parentPath, true));
                    else
                        files.add(toNetworkFile(apiClient.getFolder(contentId), parentPath, true));
                }
            }

            // Sorting happens after the virtual entry is added, so it is ordered along with the
            // real entries.
            FileSorter.sort(files, sortingMode, isAscending);
            Log.d("ForSync", "Files listed count = " + files.size());
            return buildListingCursor(files, columns, selectionMode, path, parentPath, null);
        }
        catch (Exception e)
        {
            // Errors are not thrown; the caller receives a cursor with whatever entries were
            // gathered and the wrapped exception.
            return buildListingCursor(files, columns, selectionMode, path, parentPath, wrapException(e));
        }
    }
}
