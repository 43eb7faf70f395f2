package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cloudserver.FolderServer;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openintents.filemanager.network.NetworkProvider;
import org.robolectric.RuntimeEnvironment;

/**
 * The network jobs of one cloud session kind (NetworkSessionFactory type 5), through the session
 * calls of ArchiveJobRunner's Net visits, against the kind's local replacement server on files
 * made for the run. Subclasses start the server and point the session at it.
 */
public abstract class CloudSessionCase {
    static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(UTF_8);
    static final String TOKEN = "token1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    File remote, local;
    FolderServer server;
    final ServerSettings settings = new ServerSettings();
    JobThread job;
    NetworkSession session;

    /** Starts the server on {@link #remote} and sets the property that points the client at it. */
    abstract FolderServer startServer() throws Exception;

    abstract int subType();

    @Before
    public void setUp() throws Exception {
        remote = tmp.newFolder("remote");
        local = tmp.newFolder("local");
        Files.write(DATA, new File(remote, "a.txt"));
        new File(remote, "docs").mkdir();
        Files.write(DATA, new File(remote, "docs/b.txt"));
        settings.proxyHost = TOKEN;
        server = startServer();
        settings.type = 5;
        settings.subType = subType();
        settings.name = "cloud";
        ContentValues values = new ContentValues();
        values.put("type", 5);
        values.put("sub_type", settings.subType);
        values.put("name", settings.name);
        values.put("settings", new ObjectSerializer().serialize(settings));
        settings.id = (int) ContentUris.parseId(context.getContentResolver().insert(NetworkProvider.CONTENT_URI, values));
        job = new JobThread(new ExecutionManager(new ExecutionHost(null), context), new NetConnectTask());
        session = NetworkSessionFactory.create(job, context, SettingsProvider.load(context, settings.id));
        assertTrue(session.connect());
        assertTrue(session.createDirectory(null));
        ExecutionManager.getJobStates().put(settings.id, session);
    }

    @After
    public void tearDown() {
        ExecutionManager.getJobStates().remove(settings.id);
        server.stop();
    }

    /** A folder's listing through NetworkProvider: local name -> listed name. */
    Map<String, String> list(String dir) {
        Uri uri = ContentUris.withAppendedId(NetworkProvider.LISTING_URI, settings.id).buildUpon()
                .appendQueryParameter("network_path", dir).appendQueryParameter("parent_path", "/")
                .appendQueryParameter("multi_select", "true").appendQueryParameter("sort_by", "sort_by_name")
                .appendQueryParameter("sort_in_ascending_mode", "true").build();
        Map<String, String> names = new TreeMap<>();
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                assertNull(c.getString(c.getColumnIndexOrThrow("network_listing_error")));
                String name = c.getString(c.getColumnIndexOrThrow("_display_name"));
                names.put(NetworkSession.truncateAtNull(name), name);
            }
        }
        return names;
    }

    String name(String dir, String local) {
        return list(dir).get(local);
    }

    String docs() {
        return "/" + name("/", "docs") + "/";
    }

    @Test
    public void accountName() throws Exception {
        assertEquals("Ann", session.getParentPath(settings.proxyHost).trim());
    }

    @Test
    public void list() throws Exception {
        assertTrue(list("/").keySet().containsAll(Arrays.asList("a.txt", "docs")));
        assertTrue(session.makeDirectory("/", name("/", "a.txt")));
        assertFalse(session.makeDirectory("/", name("/", "docs")));
        assertTrue(session.changePermissions("/", name("/", "docs")));
        assertEquals(DATA.length, session.getFileSize("/", name("/", "a.txt")));
    }

    @Test
    public void download() throws Exception {
        NetCopyTask task = new NetCopyTask();
        task.toIndex = 0;
        task.fromIndex = 1;
        task.source = "/";
        task.target = local.getPath();
        task.files.add(name("/", "a.txt"));
        task.files.add(name("/", "docs"));
        assertTrue(session.copyFile(task, job));
        assertArrayEquals(DATA, Files.toByteArray(new File(local, "a.txt")));
        assertArrayEquals(DATA, Files.toByteArray(new File(local, "docs/b.txt")));
    }

    @Test
    public void upload() throws Exception {
        Files.write(DATA, new File(local, "up.txt"));
        new File(local, "dir").mkdir();
        Files.write(DATA, new File(local, "dir/c.txt"));
        NetCopyTask task = new NetCopyTask();
        task.toIndex = 1;
        task.fromIndex = 0;
        task.source = local.getPath() + "/";
        task.target = docs();
        task.files.add("up.txt");
        task.files.add("dir");
        assertTrue(session.copyFile(task, job));
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "docs/up.txt")));
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "docs/dir/c.txt")));
    }

    @Test
    public void rename() throws Exception {
        assertTrue(session.renameFile("/", name("/", "a.txt"), "z.txt"));
        assertTrue(new File(remote, "z.txt").isFile());
        assertFalse(new File(remote, "a.txt").exists());
    }

    @Test
    public void createFolder() throws Exception {
        String created = session.readContent(docs(), "new");
        assertEquals("new", NetworkSession.truncateAtNull(created));
        assertTrue(new File(remote, "docs/new").isDirectory());
    }

    @Test
    public void delete() throws Exception {
        NetDeleteTask task = new NetDeleteTask();
        task.path = "/";
        task.names.add(name("/", "docs"));
        task.names.add(name("/", "a.txt"));
        assertTrue(session.moveFile(task, job));
        assertFalse(new File(remote, "docs").exists() || new File(remote, "a.txt").exists());
    }

    @Test
    public void shareLink() throws Exception {
        String link = session.resolveLink("/" + name("/", "a.txt"));
        assertNotNull(link);
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(DATA, ByteStreams.toByteArray(in));
        }
    }

    @Test
    public void disconnect() throws Exception {
        session.disconnect();
        session.login();
    }

    /** NET_GET_OPEN: the local HTTP server streams the remote file, whole and by range. */
    @Test
    public void openAndRead() throws Exception {
        LocalHttpServer http = LocalHttpServer.getInstance();
        http.context = context;
        http.port = settings.id;
        http.authority = docs();
        http.path = name(docs(), "b.txt");
        http.totalSize = 0L;
        http.rangeEnabled = session.canWrite();
        String url = "http://127.0.0.1:" + http.serverSocket.getLocalPort() + "/1/" + Uri.encode(http.path);
        HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, whole.getResponseCode());
        try (InputStream in = whole.getInputStream()) {
            assertArrayEquals(DATA, ByteStreams.toByteArray(in));
        }
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        part.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 10-19/" + DATA.length, part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(DATA, 10, 20), ByteStreams.toByteArray(in));
        }
    }
}
