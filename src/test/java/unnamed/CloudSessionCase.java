/*
 * Gives every cloud kind the same set of tests. setUp writes a.txt and docs/b.txt into the remote
 * folder, starts the kind's server on it, stores the settings as a provider row and connects, so
 * each test starts with a live session. Tests run jobs through run or complete and then check the
 * real files under remote and local. Listed names may carry extra text after a NUL character, so
 * list and name map the plain local name to the name the listing shows, and jobs are given those
 * listed names. tearDown disconnects before it stops the server.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
 * The network jobs of one cloud session kind (NetworkSessionFactory type 5), run by the job
 * service's manager on its job thread through ArchiveJobRunner's Net visits, against the kind's
 * local replacement server on files made for the run; folders are listed through NetworkProvider.
 * Subclasses start the server and point the session at it.
 */
public abstract class CloudSessionCase {
    /**
     * 36 bytes: ten digits and 26 letters, which gives the total in the Content-Range header
     * checked in openAndRead.
     */
    static final byte[] DATA = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(UTF_8);
    /**
     * The access token that setUp puts in proxyHost and that each server is started with, so
     * requests are accepted.
     */
    static final String TOKEN = "token1";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * remote is the folder the replacement server serves as the cloud side; local is the
     * device-side folder for downloads and uploads.
     */
    File remote, local;
    FolderServer server;
    final ServerSettings settings = new ServerSettings();
    private JobDriver jobs;

    /** Starts the server on {@link #remote} and sets the property that points the client at it. */
    abstract FolderServer startServer() throws Exception;

    /**
     * The sub_type stored with the settings, which picks this cloud kind within session type 5.
     */
    abstract int subType();

    @Before
    public void setUp() throws Exception {
        remote = tmp.newFolder("remote");
        local = tmp.newFolder("local");
        Files.write(DATA, new File(remote, "a.txt"));
        new File(remote, "docs").mkdir();
        Files.write(DATA, new File(remote, "docs/b.txt"));
        // Set before startServer, because a subclass may fill in other settings there and
        // everything must be complete before store writes the row.
        settings.proxyHost = TOKEN;
        server = startServer();
        settings.type = 5;
        settings.subType = subType();
        settings.name = "cloud";
        // The driver clears the shared session map, so no session from an earlier test is reused.
        jobs = new JobDriver(context);
        settings.id = store();
        // Connecting once here leaves a session under settings.id that later jobs and
        // assertDeleteProgress use.
        assertEquals(JobState.COMPLETE, run(new NetConnectTask()).status);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting first ends the session while its server is still running.
        run(new NetDisconnectTask());
        server.stop();
    }

    /** Stores the settings through the provider the way SettingsProvider reads them. */
    int store() {
        // Every call inserts a new row and returns its id, so tests that change settings store
        // again and use the new id.
        ContentValues values = new ContentValues();
        values.put("type", 5);
        values.put("sub_type", settings.subType);
        values.put("name", settings.name);
        values.put("settings", new ObjectSerializer().serialize(settings));
        return (int) ContentUris.parseId(context.getContentResolver().insert(NetworkProvider.CONTENT_URI, values));
    }

    /** Runs a job on the stored server through the manager, waits for its thread, returns its end. */
    <T extends NetTask> T run(T task) throws Exception {
        // A task that already carries a server id keeps it; an id of 0 means it runs on the stored
        // settings.
        if (task.getServerId() == 0) {
            task.setServerId(settings.id);
        }
        return jobs.run(task);
    }

    <T extends NetTask> T complete(T task) throws Exception {
        T done = run(task);
        // errorReport becomes the failure message, so a failed job shows why it failed.
        assertEquals(done.errorReport, JobState.COMPLETE, done.status);
        return done;
    }

    Uri listingUri(String dir) {
        // Lists dir on the stored server, sorted by name in ascending order.
        return ContentUris.withAppendedId(NetworkProvider.LISTING_URI, settings.id).buildUpon()
                .appendQueryParameter("network_path", dir).appendQueryParameter("parent_path", "/")
                .appendQueryParameter("multi_select", "true").appendQueryParameter("sort_by", "sort_by_name")
                .appendQueryParameter("sort_in_ascending_mode", "true").build();
    }

    /** A folder's listing through NetworkProvider: local name -> listed name. */
    Map<String, String> list(String dir) {
        // A TreeMap keeps names sorted; if two listed names share the text before the NUL, the
        // later one wins.
        Map<String, String> names = new TreeMap<>();
        try (Cursor c = context.getContentResolver().query(listingUri(dir), null, null, null, null)) {
            while (c.moveToNext()) {
                // Every row must have an empty error column, so a listing that fails makes the
                // test fail instead of coming back empty.
                assertNull(c.getString(c.getColumnIndexOrThrow("network_listing_error")));
                String name = c.getString(c.getColumnIndexOrThrow("_display_name"));
                names.put(NetworkSession.truncateAtNull(name), name);
            }
        }
        return names;
    }

    String name(String dir, String local) {
        // Returns null when dir has no entry with that local name.
        return list(dir).get(local);
    }

    String docs() {
        // Builds the listed path of docs with a slash on both sides, the form that upload targets,
        // createFolder and openAndRead expect.
        return "/" + name("/", "docs") + "/";
    }

    @Test
    public void accountName() throws Exception {
        NetGetAccountNameTask task = new NetGetAccountNameTask();
        task.accessToken = settings.proxyHost;
        // trim ignores any padding around the returned name.
        assertEquals("Ann", complete(task).accountName.trim());
    }

    /** A start path on a file browses its folder; a missing one resets to the root. */
    @Test
    public void list() throws Exception {
        assertTrue(list("/").keySet().containsAll(Arrays.asList("a.txt", "docs")));
        // Pointing the start path at a file: the connect task must come back browsing the root,
        // with the file's listed name in account.
        settings.path = "/" + name("/", "a.txt");
        settings.id = store();
        NetConnectTask task = complete(new NetConnectTask());
        assertEquals("/", task.path);
        assertEquals(name("/", "a.txt"), task.account);
        // A start path that no longer exists goes back to the root, and the reset is written to
        // the stored settings, as the load below shows.
        settings.path = "/gone";
        settings.id = store();
        assertEquals("/", complete(new NetConnectTask()).path);
        assertEquals("/", SettingsProvider.load(context, settings.id).path);
    }

    /** Copies a.txt and docs from the root into local. */
    NetCopyTask downloadTask() {
        NetCopyTask task = new NetCopyTask();
        // Index 0 is the local side and index 1 the cloud side, so this copies from the cloud into
        // local.
        task.toIndex = 0;
        task.fromIndex = 1;
        task.source = "/";
        task.target = local.getPath();
        task.files.add(name("/", "a.txt"));
        // docs is a folder, so the copy has to go into it and bring b.txt along.
        task.files.add(name("/", "docs"));
        return task;
    }

    @Test
    public void download() throws Exception {
        complete(downloadTask());
        assertArrayEquals(DATA, Files.toByteArray(new File(local, "a.txt")));
        assertArrayEquals(DATA, Files.toByteArray(new File(local, "docs/b.txt")));
    }

    /** Copies the named files of local into docs. */
    NetCopyTask uploadTask(String... names) {
        NetCopyTask task = new NetCopyTask();
        // The indexes are the reverse of downloadTask: from local (0) to the cloud (1).
        task.toIndex = 1;
        task.fromIndex = 0;
        task.source = local.getPath() + "/";
        // Files are named plainly because they come from the local folder; only the target is a
        // listed cloud path.
        task.target = docs();
        task.files.addAll(Arrays.asList(names));
        return task;
    }

    @Test
    public void upload() throws Exception {
        Files.write(DATA, new File(local, "up.txt"));
        new File(local, "dir").mkdir();
        Files.write(DATA, new File(local, "dir/c.txt"));
        // dir holds c.txt, so the upload must create the folder on the cloud side and fill it.
        complete(uploadTask("up.txt", "dir"));
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "docs/up.txt")));
        assertArrayEquals(DATA, Files.toByteArray(new File(remote, "docs/dir/c.txt")));
    }

    @Test
    public void rename() throws Exception {
        NetRenameTask task = new NetRenameTask();
        task.path = "/";
        task.oldName = name("/", "a.txt");
        // The old name is the listed one, but the new name is plain, and the remote file must end
        // up with exactly that name.
        task.newName = "z.txt";
        complete(task);
        assertTrue(new File(remote, "z.txt").isFile());
        assertFalse(new File(remote, "a.txt").exists());
    }

    @Test
    public void createFolder() throws Exception {
        NetCreateDirTask task = new NetCreateDirTask();
        task.parent = docs();
        task.name = "new";
        // The returned name may carry a listing suffix, so only the part before the NUL is
        // compared.
        assertEquals("new", NetworkSession.truncateAtNull(complete(task).name));
        assertTrue(new File(remote, "docs/new").isDirectory());
    }

    @Test
    public void delete() throws Exception {
        NetDeleteTask task = new NetDeleteTask();
        task.path = "/";
        // docs is not empty, so the delete must also remove b.txt for the folder to go.
        task.names.add(name("/", "docs"));
        task.names.add(name("/", "a.txt"));
        complete(task);
        assertFalse(new File(remote, "docs").exists() || new File(remote, "a.txt").exists());
    }

    @Test
    public void shareLink() throws Exception {
        NetGetLinkTask task = new NetGetLinkTask();
        task.url = "/" + name("/", "a.txt");
        // The link is fetched over plain HTTP and must give back the file's bytes.
        String link = complete(task).link;
        assertFalse(link.isEmpty());
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(DATA, ByteStreams.toByteArray(in));
        }
    }

    @Test
    public void disconnect() throws Exception {
        complete(new NetDisconnectTask());
        // The session map is keyed by server id, so disconnecting must remove the entry for this
        // one.
        assertFalse(ExecutionManager.getSessions().containsKey(settings.id));
    }

    /** NET_GET_OPEN: the local HTTP server streams the remote file, whole and by range. */
    @Test
    public void openAndRead() throws Exception {
        NetGetOpenTask task = new NetGetOpenTask();
        task.parentId = docs();
        task.fileName = name(docs(), "b.txt");
        // fileId holds a URL on the local HTTP server that streams the remote file.
        String url = complete(task).fileId;
        HttpURLConnection whole = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, whole.getResponseCode());
        try (InputStream in = whole.getInputStream()) {
            assertArrayEquals(DATA, ByteStreams.toByteArray(in));
        }
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // HTTP ranges include both ends, so 10-19 is ten bytes; copyOfRange below excludes its
        // end, hence 20.
        part.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        // The total after the slash is DATA.length, 36.
        assertEquals("bytes 10-19/" + DATA.length, part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(DATA, 10, 20), ByteStreams.toByteArray(in));
        }
    }

    /** Deleting docs (holding b.txt) and a.txt: a folder's children share its part, so progress ends at 100. */
    void assertDeleteProgress() throws Exception {
        NetDeleteTask task = new NetDeleteTask();
        task.path = "/";
        task.names.add(name("/", "docs"));
        task.names.add(name("/", "a.txt"));
        List<Integer> steps = new ArrayList<>();
        ((NetworkSession) ExecutionManager.getSessions().get(settings.id)).delete(task, new JobThread(null, task) {
            @Override
            public void setProgress(int progress) {
                steps.add(progress);
            }
        });
        // A peak of 100 means no step went past full; the last step being 100 means the job
        // finished at full. If nothing is recorded, Collections.max throws and the test fails.
        assertEquals(100, Collections.max(steps).intValue());
        assertEquals(100, steps.get(steps.size() - 1).intValue());
    }
}
