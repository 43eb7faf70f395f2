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

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    private static Map<Integer, String> errorMessages;
    private BoxApiSession client;
    private long maxUploadSize;
    private String userLogin;
    AuthDataListener tokenListener;

    public BoxStorage(JobThread job, Context context, ServerSettings serversettings) {
        super(job, context, serversettings);
        maxUploadSize = 0L;
        userLogin = "";
        tokenListener = new AuthDataListener() {

            @Override
            public final void onAuthDataRefreshed(IAuthData iauthdata) {
                // The token pair is kept in the proxyHost and proxyPassword settings fields.
                // connect and getParentPath read it back from there, so all three must agree.
                connectionInfo.proxyHost = iauthdata.getAccessToken();
                connectionInfo.proxyPassword = iauthdata.getRefreshToken();
                SettingsProvider.save(context, connectionInfo);
            }

        };
    }

    /**
     * Builds the token from a map keyed with the standard OAuth response field names.
     */
    private static BoxOAuthToken createOAuthToken(String s, String s1, Integer integer, String s2) {
        Map map = new BoxHashMap();
        map.put("access_token", s);
        map.put("refresh_token", s1);
        map.put("expires_in", integer);
        map.put("token_type", s2);
        return new BoxOAuthToken(map);
    }

    /**
     * Messages that already contain errorPrefix are wrapped unchanged so the prefix is never added
     * twice; empty messages are wrapped as they are too. Otherwise the message text is checked
     * first, then the exception type, then the HTTP status table.
     */
    private static IOException toIOException(Exception exception) {
        String s = exception.getMessage();
        if (!StringUtils.isEmpty(s) && !s.contains(errorPrefix)) {
            int i = 0;
            String s1;
            if (s.contains("Invalid file size."))
                s1 = "Invalid file size.";
            else if (s.contains("Not enough permissions."))
                s1 = "Not enough permissions.";
            else if (exception instanceof BoxAuthException)
                s1 = "Not logged in (check your credentials).";
            else if (exception instanceof BoxApiException) {
                if (s != null) {
                    if (s.contains("Access denied - insufficient permission")) {
                        s1 = "Not enough permissions.";
                    } else {
                        if (s.contains("Account storage limit reached")) {
                            s1 = "Insufficient storage space on server or file busy.";
                        } else {
                            if (s.contains("Item name invalid")) {
                                s1 = "File or directory name not allowed.";
                            } else {
                                if (s.contains("Item with the same name already exists")) {
                                    s1 = "Cannot create a file when that file already exists.";
                                } else {
                                    s1 = null;
                                }
                            }
                        }
                    }
                } else {
                    s1 = null;
                }
                // The reply code is filled in only on this path, so a message matched by its text
                // reports code 0. For example, "Item name invalid" gives "File or directory name
                // not allowed., with Box reply code: 0". An unmapped status such as 500 gives the
                // generic connection message with code 500.
                if (StringUtils.isEmpty(s1)) {
                    i = ((BoxApiException) exception).statusCode;
                    s1 = (String) errorMessages.get(i);
                    if (StringUtils.isEmpty(s1))
                        s1 = "Connection error occured.";
                }
            } else {
                s1 = "Connection error occured.";
            }
            if (!StringUtils.isEmpty(s1))
                return (IOException) (new IOException((new StringBuilder()).append(errorPrefix).append(s1).append(", with Box reply code: ").append(i).toString())).initCause(exception);
        }
        return new IOException(exception);
    }

    @Override
    public final boolean connect()
            throws IOException {
        String s = connectionInfo.proxyHost;
        String s1 = connectionInfo.proxyPassword;
        // The token lifetime is set to 3600 seconds whatever the stored token says. Refresh is
        // enabled, and the listener saves every refreshed pair.
        Integer integer1 = Integer.valueOf(3600);
        BoxResourceHub boxresourcehub = new BoxResourceHub();
        new BoxJSONParser(boxresourcehub);
        BoxConfig boxconfig = (new BoxConfigBuilder()).build();
        BoxApiSession boxapisession = new BoxApiSession("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", boxconfig);
        boxapisession.setAuthData(createOAuthToken(s, s1, integer1, "bearer"));
        ((BoxAuthState) boxapisession.authState).canRefresh = true;
        AuthDataListener authdatalistener = tokenListener;
        ((BoxAuthState) boxapisession.authState).listener = authdatalistener;
        // Every method but getParentPath goes through client, so connect must run first.
        client = boxapisession;
        return true;
    }

    @Override
    public final boolean disconnect()
            throws IOException {
        return false;
    }

    @Override
    public final boolean login()
            throws IOException {
        return false;
    }

    @Override
    public final boolean isAlive()
            throws IOException {
        return false;
    }

    @Override
    public final boolean createDirectory(String s)
            throws IOException {
        UserRequest userrequest = new UserRequest();
        try {
            // Loads the current user and caches the upload limit checked in uploadSingleFile and
            // the login compared in toNetworkFile. If the server reports no limit, both keep their
            // previous values.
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

    private InputStream openDownload(String s)
            throws IOException {
        try {
            return client.filesApi.download(toBoxId(s), (RequestOptions) null);
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final InputStream openInputStream(long l, Long long1, String s, String s1)
            throws IOException {
        Object obj = null;
        try {
            // Offset 0 sends no options, so the whole file is downloaded.
            if (l != 0L) {
                obj = new RequestOptions();
                FieldList fieldlist = ((RequestOptions) (obj)).fields;
                // The Range end is inclusive, so long1 acts as an exclusive end: offset 100 with
                // long1 1000 sends "bytes=100-999". long1 must be non-null whenever the offset is
                // non-zero.
                String s2 = (new StringBuilder()).append("bytes=").append(l).append("-").append(long1.longValue() - 1L).toString();
                fieldlist.headers.put("Range", s2);
            }
            return client.filesApi.download(toBoxId(s1), (RequestOptions) (obj));
        } catch (Exception exception1) {
            throw toIOException(exception1);
        }
    }

    @Override
    public final long getFileSize(String s, String s1)
            throws IOException {
        try {
            String s2 = toBoxId(s1);
            return client.filesApi.getFile(s2).getSize().longValue();
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean renameFile(String s, String s1, String s2)
            throws IOException {
        BoxFolder folder;
        try {
            String s3 = toBoxId(s1);
            // The lookup before the update makes a missing item fail with a mapped IOException
            // before any rename is attempted.
            if (makeDirectory(null, s1)) {
                client.filesApi.getFile(s3);
                RenameRequest renamerequest = new RenameRequest();
                renamerequest.setName(s2);
                return client.filesApi.updateFileInfo(s3, renamerequest) != null;
            }
            client.foldersApi.getFolder(s3, (RequestOptions) null);
            FolderRequest folderrequest = new FolderRequest();
            folderrequest.setName(s2);
            folder = client.foldersApi.updateFolderInfo(s3, folderrequest);
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return folder != null;
    }

    /**
     * Returns the entries of the folder whose id is carried in path s, each tagged with s as its
     * parent path.
     */
    private List<NetworkFile> listFiles(String s)
            throws IOException {
        ArrayList arraylist = new ArrayList();
        try {
            String s1 = toBoxId(s);
            ItemRequest itemrequest = ItemRequest.create();
            // Only the fields read by toNetworkFile are requested.
            itemrequest.fields.addField("name");
            itemrequest.fields.addField("permissions");
            itemrequest.fields.addField("size");
            itemrequest.fields.addField("created_at");
            itemrequest.fields.addField("modified_at");
            itemrequest.fields.addField("created_by");
            itemrequest.fields.addField("owned_by");
            Iterator iterator = client.foldersApi.getFolderItems(s1, itemrequest).getEntries().iterator();
            while (iterator.hasNext()) {
                BoxTypedObject boxtypedobject = (BoxTypedObject) iterator.next();
                arraylist.add(toNetworkFile(boxtypedobject, s));
            }
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return arraylist;
    }

    private long computeSize(String s, List<NetworkFile> list)
            throws IOException {
        try {
            long l = 0L;
            Iterator<NetworkFile> iterator = list.iterator();
            while (iterator.hasNext()) {
                NetworkFile networkfile = iterator.next();
                long l1 = l;
                // Entries flagged directory add their own size. The rest are listed by child path
                // (parent, name, separator) and summed recursively.
                if (networkfile.directory)
                    l1 = l + networkfile.size;
                else {
                    l1 = computeSize((new StringBuilder()).append(s).append(networkfile.name).append(File.separator).toString(), listFiles((new StringBuilder()).append(s).append(networkfile.name).append(File.separator).toString()));
                    l1 = l + l1;
                }
                l = l1;
            }
            return l;
        } catch (IOException e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean moveFile(NetDeleteTask request, JobThread job)
            throws IOException {
        ArrayList arraylist = new ArrayList();
        try {
            List list = listFiles(request.path);
            // Each requested name takes the first listed entry with exactly that name. Names with
            // no match are skipped without error.
            for (Iterator<String> iterator = request.names.iterator(); iterator.hasNext(); ) {
                String s = iterator.next();
                boolean addCurrentSource = false;
                NetworkFile networkfile1;
                for (Iterator<NetworkFile> iterator1 = list.iterator(); !addCurrentSource && iterator1.hasNext(); ) {
                    networkfile1 = iterator1.next();
                    if (networkfile1.name.equals(s)) {
                        addCurrentSource = true;
                        arraylist.add(networkfile1);
                    }
                }
            }
            // The selected entries are removed, with progress spanning 0 to 100 percent.
            deleteRecursively(job, arraylist, 0.0D, 1.0D);
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    private boolean deleteRecursively(JobThread job, List<NetworkFile> list, double d, double d1)
            throws IOException {
        double d2 = list.size();
        try {
            // This is each entry's share of the progress range: 4 entries with d1 of 1.0 add 0.25
            // each. An empty list never enters the loop and returns true.
            double d4 = d1 / d2;
            for (Iterator<NetworkFile> iterator = list.iterator(); iterator.hasNext(); ) {
                NetworkFile networkfile = iterator.next();
                // Cancellation is checked before each deletion, so a cancelled job stops between
                // items.
                job.finish();
                if (networkfile.directory) {
                    client.filesApi.deleteFile(toBoxId(networkfile.name));
                    d += d4;
                } else {
                    List<NetworkFile> casuchnetworkfile = listFiles(networkfile.name);
                    if (casuchnetworkfile.size() > 0)
                        deleteRecursively(job, casuchnetworkfile, d, d4);
                    // A folder's children are removed before the folder itself, within the
                    // folder's share.
                    client.foldersApi.deleteFolder(toBoxId(networkfile.name));
                    d += d4;
                }
                job.setProgress((int) (100D * d));
            }
            return true;
        } catch (Exception e) {
            throw toIOException(e);
        }
    }

    @Override
    public final boolean copyFile(NetCopyTask task, JobThread job)
            throws IOException {
        try {
            // When toIndex is 0, items listed on Box under task.source are written into the local
            // task.target. Otherwise, when fromIndex is 0, local files are sent to Box. If neither
            // index is 0, nothing is copied but true is returned.
            if (task.toIndex == 0) {
                List<NetworkFile> list = listFiles(task.source);
                ArrayList<NetworkFile> arraylist = new ArrayList();
                String s;
                NetworkFile networkfile;
                for (Iterator<String> iterator = task.files.iterator(); iterator.hasNext(); ) {
                    boolean addCurrentSource2 = false;
                    s = iterator.next();
                    for (Iterator<NetworkFile> iterator1 = list.iterator(); !addCurrentSource2 && iterator1.hasNext(); ) {
                        networkfile = iterator1.next();
                        if (networkfile.name.equals(s)) {
                            addCurrentSource2 = true;
                            arraylist.add(networkfile);
                        }
                    }
                }
                // Total bytes of the selection, used as the progress denominator: 500 of 2000
                // bytes done shows 25.
                long l = computeSize(task.source, arraylist);
                uploadFolder(job, task.source, task.target, arraylist, 0L, l);
            } else if (task.fromIndex == 0) {
                File afile[] = new File[task.files.size()];
                for (int i = 0; i < task.files.size(); i++)
                    afile[i] = new File(task.source, task.files.get(i));
                long l1 = FileUtils.computeSize(afile, job);
                uploadLocalFiles(job, task.source, task.target, task.files, 0L, l1);
            }
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    private long uploadFolder(JobThread job, String sourceDir, String targetDir, List<NetworkFile> files, long l, long l1)
            throws IOException {
        try {
            Iterator<NetworkFile> iterator = files.iterator();
            while (iterator.hasNext()) {
                NetworkFile networkfile = iterator.next();
                File file = new File(targetDir, networkfile.getName());
                if (networkfile.directory) {
                    l = uploadFileContent(job, targetDir, networkfile.name, l, l1);
                } else {
                    String s = (new StringBuilder()).append(sourceDir).append(networkfile.name).append(File.separator).toString();
                    // The local subfolder is created first, and its path becomes the target for
                    // the child entries.
                    String s2 = FolderChildCreator.createFolders(file, FileManagerNameResolver.instance).getPath();
                    List<NetworkFile> list = listFiles(s);
                    if (list.size() > 0)
                        l = uploadFolder(job, s, s2, list, l, l1);
                }
                // The running byte count l is passed through the recursion so progress stays
                // cumulative. An l1 of 0 skips progress to avoid dividing by zero.
                if (l1 > 0L)
                    job.setProgress((int) ((100L * l) / l1));
            }
        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return l;
    }

    private long uploadFileContent(JobThread job, String targetDir, String s, long l, long l1)
            throws IOException {
        // Data goes to a part file that is committed only after the download finished and both
        // streams closed without an exception. partfilewriter.close runs either way.
        PartFileWriter partfilewriter = new PartFileWriter(new File(targetDir, getLocalName(s)), FileManagerNameResolver.instance);
        try {
            FileOutputStream fileoutputstream = new FileOutputStream(partfilewriter.partFile);
            InputStream inputstream = null;
            Object obj1;
            try {
                try {
                    inputstream = openDownload(s);
                } catch (Exception e) {
                    throw toIOException(e);
                }
                try {
                    obj1 = ByteStreams.readBytes(inputstream, new ByteProcessor<Long>() {

                        // Counting starts from l, so the returned value is the byte total across
                        // all files so far, not this file's size.
                        private long written = l;

                        @Override
                        public final Long getResult() {
                            return written;
                        }

                        @Override
                        public final boolean processBytes(byte abyte0[], int off, int i)
                                throws IOException {
                            fileoutputstream.write(abyte0, off, i);
                            written += i;
                            if (l1 != 0L)
                                job.setProgress((int) ((100L * written) / l1));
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
                fileoutputstream.close();
            }
            partfilewriter.commit();
            return (Long) obj1;
        } finally {
            partfilewriter.close();
        }
    }

    private long uploadLocalFiles(JobThread job, String s, String s1, List<String> list, long l, long l1)
            throws IOException {
        Iterator<String> iterator;
        File file;
        try {
            // The target folder's upload permission is checked once per folder level, before any
            // of its files are sent.
            RequestOptions folderrequest = new FolderRequest();
            folderrequest.fields.addField("permissions");
            if (!client.foldersApi.getFolder(toBoxId(s1), folderrequest).getPermissions().canUpload()) {
                // Thrown inside the try, so it passes through toIOException and is matched by its
                // text to the prefixed "Not enough permissions." message.
                throw new IOException("Not enough permissions.");
            }
        } catch (Exception e) {
            throw toIOException(e);
        }
        for (iterator = list.iterator(); iterator.hasNext(); ) {
            String s2 = iterator.next();
            file = new File(s, s2);
            if (file.isFile())
                l = uploadSingleFile(job, s, s1, s2, l, l1);
            else {
                String s3 = (new StringBuilder()).append(s).append(s2).append(File.separator).toString();
                String s4 = readContent(s1, s2);
                // readContent creates the Box folder and returns "name", NUL, id. Appending it
                // gives a child path whose toBoxId is the new folder's id.
                String s5 = (new StringBuilder()).append(s1).append(s4).append(File.separator).toString();
                ArrayList arraylist = new ArrayList();
                File parent = new File(s, s2);
                File afile1[] = FileUtils.listChildren(parent);
                for (File file2 : afile1)
                    arraylist.add(file2.getName());

                if (arraylist.size() > 0)
                    l = uploadLocalFiles(job, s3, s5, arraylist, l, l1);
            }
            if (l1 > 0L)
                job.setProgress((int) ((100L * l) / l1));
        }

        return l;
    }

    private long uploadSingleFile(JobThread job, String targetDir, String s, String name, long l, long l1)
            throws IOException {
        File file = new File(targetDir, name);
        InputStream inputstream = null;
        try {
            String s1 = toBoxId(s);
            inputstream = new FileInputStream(file);
            // Reports upload progress while the library reads the file
            FilterInputStream countinginputstream = new FilterInputStream(inputstream) {

                // Counting starts at the bytes already done so progress covers the whole job.
                // End-of-stream reads add nothing.
                long count = l;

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

                private void addProgress(int i) {
                    count += (long) i;
                    if (l1 != 0L) {
                        job.setProgress((int) (count * 100L / l1));
                    }
                }
            };
            // maxUploadSize stays 0 until createDirectory has loaded a limit; without one, no size
            // is rejected here.
            if (maxUploadSize > 0L && file.length() > maxUploadSize)
                throw toIOException(new IOException("Invalid file size."));
            try {
                BoxFile boxfile = client.filesApi.uploadFile(FileRequest.create(s1, file.getName(), countinginputstream));
                // If Box stored the file under another name, it is renamed back to the local name.
                if (!boxfile.getName().equals(file.getName())) {
                    RenameRequest renamerequest = new RenameRequest();
                    renamerequest.setName(file.getName());
                    client.filesApi.updateFileInfo(boxfile.getId(), renamerequest);
                }
                // Returns the running total, including this file's length.
                return l + file.length();
            } catch (Exception exception) {
                throw toIOException(exception);
            }
        } finally {
            if (inputstream != null)
                inputstream.close();
        }
    }

    @Override
    public final String readContent(String boxId, String foldername)
            throws IOException {
        String foldid = toBoxId(boxId);
        try {
            IBoxFoldersManager foldersManager = client.foldersApi;
            FolderRequest folderrequest = new FolderRequest();
            folderrequest.setName(foldername);
            ParentReference parentreference = new ParentReference();
            parentreference.put("id", foldid);
            folderrequest.put("parent", parentreference);
            // The result uses the same name, NUL, id form as toNetworkFile, so callers can pass it
            // straight to toBoxId.
            return (new StringBuilder()).append(foldername).append('\0').append(foldersManager.createFolder(folderrequest).getId()).toString();
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    @Override
    public final boolean makeDirectory(String s, String s1)
            throws IOException {
        String s2 = toBoxId(s1);
        BoxFile file;
        try {
            // Any exception yields false. Callers take true to mean the id names a file, and
            // choose the files API over the folders API.
            file = client.filesApi.getFile(s2);
        } catch (Exception e) {
            return false;
        }

        if (file != null) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public final boolean changePermissions(String s, String s1)
            throws IOException {
        String s2 = toBoxId(s1);
        try {
            // Only confirms the item can be fetched. Nothing is changed, and true means the lookup
            // succeeded.
            if (makeDirectory(null, s1))
                client.filesApi.getFile(s2);
            else
                client.foldersApi.getFolder(s2, (RequestOptions) null);
            return true;
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    @Override
    public final String resolveLink(String s)
            throws IOException {
        String s1 = toBoxId(s);
        try {
            SharedLinkAccess sharedlinkaccess = new SharedLinkAccess("open");
            SharedLinkRequest sharedlinkrequest = new SharedLinkRequest(sharedlinkaccess);
            // Files get a direct download URL and folders the shared page URL. Both links are
            // created with "open" access.
            if (makeDirectory(null, s)) {
                return client.filesApi.createSharedLink(s1, sharedlinkrequest).getSharedLink().getDownloadUrl();
            }
            return client.foldersApi.createSharedLink(s1, sharedlinkrequest).getSharedLink().getUrl();
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    @Override
    public final String getParentPath(String s)
            throws IOException {
        // A separate session is built without the refresh flag and listener set in connect.
        // Returns the job title if set, otherwise the name, and null after a token, API or auth
        // error.
        BoxResourceHub boxresourcehub = new BoxResourceHub();
        new BoxJSONParser(boxresourcehub);
        BoxConfig boxconfig = (new BoxConfigBuilder()).build();
        BoxApiSession boxapisession = new BoxApiSession("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", boxconfig);
        boxapisession.setAuthData(createOAuthToken(connectionInfo.proxyHost, connectionInfo.proxyPassword, Integer.valueOf(3600), "bearer"));
        UserRequest userrequest = new UserRequest();
        try {
            BoxUser boxuser = boxapisession.usersApi.getCurrentUser(userrequest);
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
    public final Cursor query(Uri uri, String as[])
            throws IOException {
        // Waits in 1-second steps while busy. An interrupt ends the query with null.
        while (connected)
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

        List<NetworkFile> list;
        String s;
        String s2;
        String s3;
        boolean flag;
        boolean flag2;
        s = uri.getQueryParameter("network_path");
        s2 = uri.getQueryParameter("parent_path");
        flag = Boolean.parseBoolean(uri.getQueryParameter("multi_select"));
        s3 = uri.getQueryParameter("sort_by");
        flag2 = Boolean.parseBoolean(uri.getQueryParameter("sort_in_ascending_mode"));
        Boolean.parseBoolean(uri.getQueryParameter("show_hidden_files"));
        list = new ArrayList<NetworkFile>();
        boolean flag4;
        try {
            String s1 = toBoxId(s);
            flag4 = false;
            // A path without the NUL-id suffix yields a null id, so the folder is found by walking
            // folder names from the root.
            if (StringUtils.isEmpty(s1)) {
                s1 = findFolderId(s);
                flag4 = true;
            }
            if (StringUtils.isEmpty(s1))
                throw new IOException("The specified path is invalid.");
            if (flag4) {
                String s5;
                if (s.endsWith("/"))
                    s5 = s.substring(0, s.length() - 1);
                else
                    s5 = s;
                // Rewrite the path into the name, NUL, id form so later toBoxId calls resolve it
                // directly. For example, "/Docs/Work/" resolved to id 123 becomes "/Docs/Work",
                // NUL, "123/".
                s = (new StringBuilder()).append(s5).append('\0').append(s1).append("/").toString();
            }
            try {
                client.foldersApi.getFolder(s1, (RequestOptions) null);
            } catch (Exception exception1) {
                // Folder cannot be opened: fall back to the root
                Log.e("BoxSession", StringUtils.nullToEmpty(exception1.getMessage()), exception1);
                s1 = "0";
                s = "/";
                s2 = "/";
            }
            ItemRequest itemrequest = ItemRequest.create();
            itemrequest.fields.addField("name");
            itemrequest.fields.addField("permissions");
            itemrequest.fields.addField("size");
            itemrequest.fields.addField("created_at");
            itemrequest.fields.addField("modified_at");
            itemrequest.fields.addField("created_by");
            itemrequest.fields.addField("owned_by");
            Iterator<BoxTypedObject> iterator = client.foldersApi.getFolderItems(s1, itemrequest).getEntries().iterator();
            while (iterator.hasNext()) {
                BoxTypedObject boxtypedobject = iterator.next();
                // Entries take the parent path s2, which is "/" when the fallback to the root
                // happened.
                list.add(toNetworkFile(boxtypedobject, s2));
            }

            FileSorter.sort(list, s3, flag2);
            return buildListingCursor(list, as, flag, s, s2, (IOException) null);
        } catch (Exception exception) {
            // Errors still produce a cursor, carrying the mapped exception and any entries already
            // collected.
            return buildListingCursor(list, as, flag, s, s2, toIOException(exception));
        }
    }

    private NetworkFile toNetworkFile(BoxTypedObject boxtypedobject, String s)
            throws BoxApiException, BoxAuthException, TokenException {
        boolean flag4 = false;
        boolean flag3;
        String modifiedAt;
        String permissions;
        String networkName;
        long l;
        if (boxtypedobject instanceof BoxFolder) {
            // A folder is read-only unless its creator's login equals userLogin. While userLogin
            // is still empty, every folder whose creator has a non-empty login is read-only.
            boolean flag = ((BoxFolder) boxtypedobject).getCreatedBy().getLogin().equals(userLogin) ^ true;
            flag3 = flag;
            BoxFolder folder = ((BoxFolder) boxtypedobject);
            String v = folder.getName();
            networkName = (new StringBuilder()).append(v).append('\0').append(folder.getId()).toString();
            modifiedAt = folder.getModifiedAt();
            if (modifiedAt == null) {
                modifiedAt = folder.getCreatedAt();
            }
            permissions = permissionString(folder.getPermissions(), false);
            l = 0L;
        } else {
            if (boxtypedobject instanceof BoxFile) {
                BoxFile file = (BoxFile) boxtypedobject;
                networkName = file.getName() + '\0' + file.getId();
                l = file.getSize().longValue();
                if (file.getModifiedAt() == null)
                    modifiedAt = file.getCreatedAt();
                else
                    modifiedAt = file.getModifiedAt();
                permissions = permissionString(file.getPermissions(), true);
            } else {
                BoxItem obj = (BoxItem) boxtypedobject;
                networkName = obj.getName() + '\0' + obj.getId();
                l = obj.getSize().longValue();
                if (obj.getModifiedAt() == null)
                    modifiedAt = obj.getCreatedAt();
                else
                    modifiedAt = obj.getModifiedAt();
                permissions = permissionString(obj.getPermissions(), true);
            }
            flag3 = flag4;
            // Files and other items are never read-only here. The constructor's third argument is
            // true for them and false for folders.
            flag4 = true;
        }
        NetworkFile networkfile = new NetworkFile(networkName, s, flag4);
        networkfile.size = l;
        // mimeType carries the permission string from permissionString, not a MIME type.
        networkfile.mimeType = permissions;
        if (!StringUtils.isEmpty(modifiedAt))
            try {
                networkfile.lastModified = dateFormat.parse(modifiedAt).getTime();
            } catch (ParseException parseexception) {
                parseexception.printStackTrace();
            }
        // childCount is always 1. lastModified is left unset when the date is missing or fails to
        // parse.
        networkfile.childCount = 1;
        networkfile.readOnly = flag3;
        return networkfile;
    }

    /**
     * Returns read and write marks as "R W", "R -", "- W" or "- -", and "R-" when no permissions
     * came back. For files, read needs preview and download, and write needs delete and rename.
     * Folders need only download for read, but write also needs upload.
     */
    private static String permissionString(BoxItemPermissions permissions, boolean flag) {
        if (permissions == null) {
            return "R-";
        }
        boolean flag1 = true;
        boolean flag2;
        if (flag) {
            flag2 = permissions.canPreivew() && permissions.canDownload();
            if (!permissions.canDelete() || !permissions.canRename()) {
                flag1 = false;
            }
        } else {
            flag2 = permissions.canDownload();
            if (!permissions.canDelete() || !permissions.canRename() || !permissions.canUpload()) {
                flag1 = false;
            }
        }
        return new StringBuilder().append(flag2 ? "R " : "- ").append(flag1 ? "W" : "-").toString();
    }

    // Paths carry the Box id after a NUL separator; the root maps to "0"
    private static String toBoxId(String s) {
        if (StringUtils.isEmpty(s) || s.equals("/")) {
            return "0";
        } else {
            s = ArchiveJobRunner.parentPath(s);
            // Everything after the first NUL is returned as the id. A path with no NUL returns
            // null, which query then resolves by name.
            int i = s.indexOf('\0');
            if (i == -1)

                return null;
            else
                return s.substring(i + 1, s.length());
        }
    }

    private String findFolderId(String s)
            throws IOException {
        try {
            // Names are matched case-insensitively level by level, starting from the root folder
            // "0". Every matching id is kept because several folders can match. The first id left
            // after the last level is returned, or null when a level has no match.
            if (s.startsWith("/"))
                s = s.substring(1, s.length());
            if (s.endsWith("/"))
                s = s.substring(0, s.length() - 1);
            String as[] = s.split("/");
            List<String> arraylist1 = new ArrayList<String>();
            ItemRequest itemrequest = ItemRequest.create();
            itemrequest.fields.addField("name");

            String s1;
            for (Iterator<BoxTypedObject> iterator = client.foldersApi.getFolderItems("0", itemrequest).getEntries().iterator(); iterator.hasNext(); ) {
                BoxTypedObject boxtypedobject = iterator.next();
                if (boxtypedobject instanceof BoxFolder) {
                    s1 = as[0];
                    if (((BoxFolder) boxtypedobject).getName().equalsIgnoreCase(s1))
                        arraylist1.add(boxtypedobject.getId());
                }
            }

            if (arraylist1.size() == 0)
                return null;
            if (arraylist1.size() > 0 && as.length == 1)
                return arraylist1.get(0);
            // Each step lists the children of every candidate from the previous level, one request
            // per candidate.
            for (int i = 1; i < as.length; i++) {
                if (arraylist1.size() > 0) {
                    arraylist1 = findChildFolderIds(arraylist1, as[i]);
                    if (arraylist1.size() == 0)
                        return null;
                }
            }
            return arraylist1.get(0);
        } catch (Exception exception) {
            throw toIOException(exception);
        }
    }

    /**
     * Returns the ids of child folders, under any of the given folders, whose name matches
     * ignoring case. The list is empty when none match.
     */
    private List<String> findChildFolderIds(List<String> folders, String folderName)
            throws IOException {
        List<String> list = new ArrayList<>();
        try {
            for (String folderId : folders) {
                ItemRequest itemrequest = ItemRequest.create();
                itemrequest.fields.addField("name");
                Iterator iterator1 = client.foldersApi.getFolderItems(folderId, itemrequest).getEntries().iterator();
                while (iterator1.hasNext()) {
                    BoxTypedObject boxtypedobject = (BoxTypedObject) iterator1.next();
                    if ((boxtypedobject instanceof BoxFolder) && ((BoxFolder) boxtypedobject).getName().equalsIgnoreCase(folderName))
                        list.add(boxtypedobject.getId());
                }
            }

        } catch (Exception exception) {
            throw toIOException(exception);
        }
        return list;
    }

    static {
        // Lookup from HTTP status to message, used by toIOException. 403 and 409 map to the same
        // text.
        errorMessages = ImmutableMap.<Integer, String>builder().put(Integer.valueOf(400), "File or directory name not allowed.").put(Integer.valueOf(401), "Bad or expired access token.").put(Integer.valueOf(403), "Cannot create a file when that file already exists.").put(Integer.valueOf(404), "The specified path is invalid.").put(Integer.valueOf(409), "Cannot create a file when that file already exists.").put(Integer.valueOf(502), "Cannot connect to remote server.").put(Integer.valueOf(503), "Cannot connect to remote server.").put(Integer.valueOf(507), "Insufficient storage space on server or file busy.").build();
    }

}
