/*
 * Runs every network job type through JobDriver against a loopback server, once for each of FTP,
 * FTPS, SFTP and SMB, and checks the job state and the files in the server's root. A server is
 * started the first time its protocol is needed, kept in a static map for the remaining tests, and
 * stopped after the class. setUp wipes the root, writes docs/a.txt and docs/sub/b.txt, stores a
 * server record through NetworkProvider and connects to it; tearDown disconnects it. Remote paths
 * start with base, so SMB paths go through the share.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openintents.filemanager.network.NetworkProvider;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network jobs, run by the job service's manager on its job thread, against loopback servers
 * over files made for the run; servers are stored and folders listed through NetworkProvider.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NetworkJobsTest {

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> protocols() {
    return Arrays.asList(new Object[][] {{"FTP"}, {"FTPS"}, {"SFTP"}, {"SMB"}});
  }

  /**
   * Static because the runner creates a new test object for each test and protocol; one server per
   * protocol serves them all.
   */
  private static final java.util.Map<String, NetServers> servers = new java.util.HashMap<>();

  private final String protocol;
  private NetServers server;
  /** Remote path of the served root ("" or the share). */
  private String base;
  private Context context;
  private JobDriver jobs;
  private int serverId;

  public NetworkJobsTest(String protocol) {
    this.protocol = protocol;
  }

  @Before
  public void setUp() throws Exception {
    // Starts this protocol's server only when the map has none yet.
    server = servers.get(protocol);
    if (server == null) {
      server = protocol.equals("SFTP") ? NetServers.sftp()
          : protocol.equals("SMB") ? NetServers.smb() : NetServers.ftp(protocol.equals("FTPS"));
      servers.put(protocol, server);
    }
    base = protocol.equals("SMB") ? "/share" : "";
    // Empties the served root, so each test sees only a.txt (5 bytes) and sub/b.txt (9 bytes)
    // under docs.
    deleteChildren(server.root);
    write(new File(server.root, "docs/a.txt"), "alpha");
    write(new File(server.root, "docs/sub/b.txt"), "beta beta");
    context = RuntimeEnvironment.getApplication();
    jobs = new JobDriver(context);
    // serverId is set before the connect is checked, so tearDown disconnects even when that
    // connect fails.
    serverId = store(settings(NetServers.PASSWORD, server.port));
    assertEquals(JobState.COMPLETE, connect(serverId, null).status);
  }

  @After
  public void tearDown() throws Exception {
    // Zero means setUp did not store a server, so there is nothing to disconnect.
    if (serverId == 0) {
      return;
    }
    NetDisconnectTask task = new NetDisconnectTask();
    task.setServerId(serverId);
    run(task);
  }

  @AfterClass
  public static void stopServers() throws Exception {
    for (NetServers s : servers.values()) {
      s.close();
    }
    servers.clear();
  }

  /**
   * Numeric type and subType per protocol are taken as they stand; the loopback address goes into
   * proxyUser, and the timeout is 1.
   */
  private ServerSettings settings(String password, int port) {
    ServerSettings s = new ServerSettings();
    s.type = protocol.equals("SFTP") ? 3 : protocol.equals("SMB") ? 4 : 2;
    s.subType = protocol.equals("FTPS") ? 1 : 0;
    s.remark = protocol.equals("FTPS") ? "TLS" : "";
    s.name = protocol;
    s.proxyUser = "127.0.0.1";
    s.port = port;
    s.username = NetServers.USER;
    s.password = password;
    s.timeout = 1;
    return s;
  }

  /** Stores a server through the provider the way SettingsProvider reads it. */
  private int store(ServerSettings s) {
    // The row carries type, sub_type and name as columns and the whole settings object serialized;
    // the returned id is parsed from the inserted row's URI.
    ContentValues values = new ContentValues();
    values.put("type", s.type);
    values.put("sub_type", s.subType);
    values.put("name", s.name);
    values.put("settings", new ObjectSerializer().serialize(s));
    return (int) ContentUris.parseId(context.getContentResolver().insert(NetworkProvider.CONTENT_URI, values));
  }

  private NetConnectTask connect(int id, String password) throws Exception {
    NetConnectTask task = new NetConnectTask();
    task.setServerId(id);
    // Null keeps the password stored with the server.
    if (password != null) {
      task.password = password;
    }
    return run(task);
  }

  /** Runs a job through the manager and waits for its thread; returns the queue's final copy. */
  private <T extends ArchiveTaskBase> T run(T task) throws Exception {
    return jobs.run(task);
  }

  private <T extends NetTask> T runOnServer(T task) throws Exception {
    task.setServerId(serverId);
    T done = run(task);
    // The error report is the failure message when the job does not complete.
    assertEquals(done.errorReport, JobState.COMPLETE, done.status);
    return done;
  }

  private List<String> list(String path) {
    // Lists the path sorted by name ascending, with multi-select and the root's parent path as
    // parameters.
    Uri uri = ContentUris.withAppendedId(NetworkProvider.LISTING_URI, serverId).buildUpon()
        .appendQueryParameter("network_path", path).appendQueryParameter("parent_path", base + "/")
        .appendQueryParameter("multi_select", "true").appendQueryParameter("sort_by", "sort_by_name")
        .appendQueryParameter("sort_in_ascending_mode", "true").build();
    List<String> rows = new ArrayList<>();
    try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
      while (c.moveToNext()) {
        // is_directory equal to 1 marks a file, so files become "name:size" and folders "name/";
        // docs lists as "sub/" then "a.txt:5".
        boolean isFile = c.getInt(c.getColumnIndex("is_directory")) == 1;
        rows.add(c.getString(c.getColumnIndex("_display_name"))
            + (isFile ? ":" + c.getLong(c.getColumnIndex("_size")) : "/"));
      }
    }
    return rows;
  }

  @Test
  public void connectWithSavedPasswordListsFolder() {
    // Folders first; is_directory carries the is-file flag
    assertEquals(Arrays.asList("sub/", "a.txt:5"), list(base + "/docs/"));
  }

  @Test
  public void connectWithPasswordGivenForJob() throws Exception {
    // Stored with an empty password and secure set; the password comes with the connect job
    // instead.
    ServerSettings s = settings("", server.port);
    s.secure = true;
    int id = store(s);
    assertEquals(JobState.COMPLETE, connect(id, NetServers.PASSWORD).status);
    assertTrue(ExecutionManager.getSessions().containsKey(id));
    NetDisconnectTask task = new NetDisconnectTask();
    task.setServerId(id);
    // This extra server is not serverId, so tearDown would leave its session open.
    run(task);
  }

  @Test
  public void connectToFileStartPathBrowsesItsFolderAndMissingOneResetsToRoot() throws Exception {
    ServerSettings s = settings(NetServers.PASSWORD, server.port);
    // A start path pointing at a file connects to its folder and reports the file name in account.
    s.path = base + "/docs/a.txt";
    NetConnectTask task = connect(store(s), null);
    assertEquals(base + "/docs/", task.path);
    assertEquals("a.txt", task.account);
    // A start path that does not exist resets to "/", both for the job and in the stored settings.
    s.path = base + "/gone/x";
    int id = store(s);
    assertEquals("/", connect(id, null).path);
    assertEquals("/", SettingsProvider.load(context, id).path);
  }

  @Test
  public void downloadsFilesAndFolders() throws Exception {
    File target = NetServers.tempDir("down");
    NetCopyTask task = new NetCopyTask();
    // fromIndex 1 and toIndex 0 copy from the server into the local folder, as the assertions
    // below check.
    task.toIndex = 0;
    task.fromIndex = 1;
    task.source = base + "/docs/";
    task.target = target.getPath();
    task.files.addAll(Arrays.asList("a.txt", "sub"));
    runOnServer(task);
    assertEquals("alpha", read(new File(target, "a.txt")));
    assertEquals("beta beta", read(new File(target, "sub/b.txt")));
  }

  @Test
  public void uploadsFilesAndFolders() throws Exception {
    File source = NetServers.tempDir("up");
    write(new File(source, "u.txt"), "up");
    write(new File(source, "dir/c.txt"), "see");
    NetCopyTask task = new NetCopyTask();
    // The reverse direction: local source folder, remote target.
    task.toIndex = 1;
    task.fromIndex = 0;
    task.source = source.getPath() + "/";
    task.target = base + "/docs/";
    task.files.addAll(Arrays.asList("u.txt", "dir"));
    runOnServer(task);
    assertEquals("up", read(new File(server.root, "docs/u.txt")));
    assertEquals("see", read(new File(server.root, "docs/dir/c.txt")));
  }

  @Test
  public void renames() throws Exception {
    NetRenameTask task = new NetRenameTask();
    task.path = base + "/docs/";
    task.oldName = "a.txt";
    task.newName = "z.txt";
    runOnServer(task);
    assertFalse(new File(server.root, "docs/a.txt").exists());
    assertEquals("alpha", read(new File(server.root, "docs/z.txt")));
  }

  @Test
  public void createsFolder() throws Exception {
    NetCreateDirTask task = new NetCreateDirTask();
    task.parent = base + "/docs";
    task.name = "new";
    assertEquals("new", runOnServer(task).name);
    assertTrue(new File(server.root, "docs/new").isDirectory());
  }

  @Test
  public void deletesFilesAndFolders() throws Exception {
    NetDeleteTask task = new NetDeleteTask();
    task.path = base + "/docs/";
    task.names.addAll(Arrays.asList("a.txt", "sub"));
    runOnServer(task);
    // Removing a.txt and sub leaves docs empty.
    assertEquals(0, new File(server.root, "docs").list().length);
  }

  /** NET_GET_OPEN: a player's requests for the opened file, one after another, on one session. */
  @Test
  public void openedFileAnswersRequestsInTurn() throws Exception {
    // 3000 bytes from a Random seeded with 7, so the content is the same in every run.
    byte[] data = new byte[3000];
    new java.util.Random(7).nextBytes(data);
    Files.write(new File(server.root, "docs/big.bin").toPath(), data);
    NetGetOpenTask task = new NetGetOpenTask();
    task.parentId = base + "/docs/";
    task.fileName = "big.bin";
    String url = runOnServer(task).fileId;
    // The whole file, then bytes 1000-1999, whose slice is indices 1000 to 2000 exclusive, then
    // the last 500 bytes, indices 2500 to 3000.
    assertAnswer(url, null, data, 0, 3000);
    assertAnswer(url, "bytes=1000-1999", data, 1000, 2000);
    assertAnswer(url, "bytes=-500", data, 2500, 3000);
  }

  /** Asks for the opened file: the answer is the range, or the whole file where no ranges are offered. */
  private static void assertAnswer(String url, String range, byte[] data, int from, int to) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // 20 second read timeout, so a stalled answer fails the test instead of hanging it.
    c.setReadTimeout(20000);
    if (range != null) {
      c.setRequestProperty("Range", range);
    }
    try (InputStream in = c.getInputStream()) {
      // Status 206 means a range was served, so the slice is compared; any other status must carry
      // the whole file.
      assertArrayEquals(c.getResponseCode() == 206 ? Arrays.copyOfRange(data, from, to) : data, in.readAllBytes());
    }
  }

  @Test
  public void disconnectDropsSession() throws Exception {
    runOnServer(new NetDisconnectTask());
    assertFalse(ExecutionManager.getSessions().containsKey(serverId));
  }

  @Test
  public void wrongPasswordFails() throws Exception {
    // Each protocol reports the login failure in its own words after the shared error prefix.
    NetConnectTask task = connect(store(settings("wrong", server.port)), null);
    assertEquals(JobState.FAILED, task.status);
    assertTrue(task.errorReport, task.errorReport.contains(NetworkSession.errorPrefix
        + (protocol.equals("SMB") ? "Invalid username or password." : "Not logged in (check your credentials).")));
  }

  @Test
  public void unreachableHostFails() throws Exception {
    // The port freePort returned is closed again, so nothing listens there.
    NetConnectTask task = connect(store(settings(NetServers.PASSWORD, NetServers.freePort())), null);
    assertEquals(JobState.FAILED, task.status);
    assertTrue(task.errorReport, task.errorReport.contains(NetworkSession.errorPrefix
        + (protocol.equals("SMB") ? "Connection error occured." : "Cannot connect to remote server.")));
  }

  @Test
  public void sessionDroppedByServerIsOpenedAgain() throws Exception {
    // After the server drops the session, the listing must still succeed with the same rows.
    server.dropSessions();
    assertEquals(Arrays.asList("sub/", "a.txt:5"), list(base + "/docs/"));
  }

  /** No empty listing without its error: SFTP gives no listing, the others carry the error. */
  @Test
  public void listingOfUnreachableServerCarriesTheError() throws Exception {
    Uri uri = ContentUris.withAppendedId(NetworkProvider.LISTING_URI,
        store(settings(NetServers.PASSWORD, NetServers.freePort()))).buildUpon()
        .appendQueryParameter("network_path", "/docs/").build();
    try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
      // Passes on a null cursor; otherwise the first row must carry a non-null
      // network_listing_error.
      assertTrue(c == null || c.moveToFirst() && c.getString(c.getColumnIndex("network_listing_error")) != null);
    }
  }

  @Test
  public void openedFileGoneFromServerAnswersNotFound() throws Exception {
    NetGetOpenTask task = new NetGetOpenTask();
    task.parentId = base + "/docs/";
    task.fileName = "a.txt";
    String url = runOnServer(task).fileId;
    // Deleting the file after it was opened turns the next request into 404.
    assertTrue(new File(server.root, "docs/a.txt").delete());
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setReadTimeout(20000);
    assertEquals(404, c.getResponseCode());
  }

  /** Files and folders in any listed order: a folder after a file still ends within 100. */
  @Test
  public void deletingFilesAndFoldersKeepsProgressWithin100() throws Exception {
    NetDeleteTask task = new NetDeleteTask();
    task.path = base + "/docs/";
    // The names interleave files and folders; a.txt and sub come from setUp, and the rest are
    // created below.
    task.names.addAll(Arrays.asList("a.txt", "sub", "f1", "d1", "f2", "d2"));
    for (String name : new String[] {"f1", "d1/x", "f2", "d2/x"}) {
      write(new File(server.root, "docs/" + name), "x");
    }
    runOnServer(task);
    // maxProgress is the highest progress JobDriver recorded for the job, and it must not exceed
    // 100.
    assertTrue(String.valueOf(jobs.maxProgress), jobs.maxProgress <= 100);
  }

  private static void write(File f, String text) throws IOException {
    // Creates missing parent folders, so nested paths such as docs/sub/b.txt can be written
    // directly.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static void deleteChildren(File dir) {
    // listFiles returns null for a non-folder, which becomes an empty loop; contents go before
    // their folder, and dir itself is kept.
    File[] children = dir.listFiles();
    for (File f : children == null ? new File[0] : children) {
      deleteChildren(f);
      f.delete();
    }
  }
}
