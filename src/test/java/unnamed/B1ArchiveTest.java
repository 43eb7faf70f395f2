/*
 * Round-trips B1 archives: B1Archiver packs a folder tree and a top-level file, and FileTreeWriter
 * reads them back. FileTreeWriter either writes files under a destination or, given no
 * destination, fills an ArchiveListing. The fixture mixes compressible text, random bytes, an
 * empty file, an empty folder and fixed modification times. Tests check contents, compression,
 * encryption, listing order and times, splitting into volumes and cleanup after cancellation.
 * Others cover password and volume errors, a non-archive input, name retries in ChildCreator, and
 * closing the stream when a volume fails to finish.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.common.primitives.Bytes;

/** B1 archives written by B1Archiver and read back by FileTreeWriter. */
@RunWith(RobolectricTestRunner.class)
public class B1ArchiveTest {
  /**
   * Fixed modification time in milliseconds since the epoch, stamped on every fixture file and on
   * sub so extraction can be checked for restoring it.
   */
  private static final long TIME = 1600000000000L;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File src, top;
  private byte[] text, noise;

  /** Progress sink of the jobs; cancels (like the job thread) once progress reaches cancelAt. */
  static final class Reporter implements ProgressReporter {
    /**
     * cancelAt stays at Integer.MAX_VALUE unless a test lowers it, so by default nothing is
     * cancelled.
     */
    int progress, cancelAt = Integer.MAX_VALUE;

    @Override public void setProgress(int progress) {
      this.progress = progress;
      // progress is stored before the throw, so a test can read the value that triggered the
      // cancel.
      if (progress >= cancelAt) throw new CancellationException();
    }

    @Override public void addCancelHook(Runnable runnable) {
    }

    @Override public void checkCancelled() {
    }
  }

  @Before public void makeFiles() throws IOException {
    src = tmp.newFolder("src");
    StringBuilder sb = new StringBuilder();
    // 20000 numbered lines make roughly 470 KB of repetitive text that compresses well.
    for (int i = 0; i < 20000; i++) sb.append("line ").append(i).append(" of some text\n");
    text = sb.toString().getBytes(StandardCharsets.UTF_8);
    noise = new byte[300000];
    // Seed 1 gives the same 300000 bytes on every run, and random bytes barely compress.
    new Random(1).nextBytes(noise);
    write(new File(src, "a.txt"), text);
    write(new File(src, "sub/b.bin"), noise);
    write(new File(src, "sub/deeper/c.jpg"), Arrays.copyOf(text, 5000));
    write(new File(src, "empty.txt"), new byte[0]);
    assertTrue(new File(src, "emptydir").mkdir());
    top = new File(tmp.getRoot(), "top.txt");
    write(top, "top level".getBytes(StandardCharsets.UTF_8));
    // The folder's time is set last, because writing b.bin and creating deeper inside sub changed
    // it.
    assertTrue(new File(src, "sub").setLastModified(TIME));
  }

  /**
   * Creates missing parent folders, writes the bytes, then stamps TIME on the file.
   */
  private static void write(File file, byte[] bytes) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    assertTrue(file.setLastModified(TIME));
  }

  /**
   * Each pack writes into a fresh folder, so split tests list exactly the volumes produced;
   * callers pass Long.MAX_VALUE for a single volume.
   */
  private File pack(String name, String password, long volumeSize) throws IOException {
    File out = new File(tmp.newFolder(), name);
    new B1Archiver().archive(Arrays.asList(src, top), out, new Reporter(), password, volumeSize);
    return out;
  }

  /**
   * Writes into a fresh folder with no listing; an empty include list extracts everything, as
   * assertRoundTrip shows.
   */
  private File extract(File archive, String password, String prefix, List<String> includes) throws IOException {
    File dest = tmp.newFolder();
    new FileTreeWriter(new Reporter()).write(archive, password, dest, null, prefix, includes, null);
    return dest;
  }

  private static Map<String, byte[]> contents(File root) throws IOException {
    Map<String, byte[]> map = new TreeMap<String, byte[]>();
    collect(root, "", map);
    return map;
  }

  /** Files by relative path with their bytes; folders end in "/" and map to null. */
  private static void collect(File dir, String prefix, Map<String, byte[]> map) throws IOException {
    // listFiles has no fixed order, but the TreeMap sorts the keys before comparison.
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        map.put(prefix + f.getName() + "/", null);
        collect(f, prefix + f.getName() + "/", map);
      } else {
        map.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
      }
    }
  }

  /**
   * The archive keeps src under its own name, so the tree is compared below dest/src with top.txt
   * beside it; times are checked on a file and on a folder.
   */
  private void assertRoundTrip(File dest) throws IOException {
    Map<String, byte[]> expected = contents(src);
    Map<String, byte[]> actual = contents(new File(dest, "src"));
    assertEquals(expected.keySet(), actual.keySet());
    for (String key : expected.keySet()) assertArrayEquals(key, expected.get(key), actual.get(key));
    assertArrayEquals(Files.readAllBytes(top.toPath()), Files.readAllBytes(new File(dest, "top.txt").toPath()));
    assertEquals(TIME, new File(dest, "src/sub/b.bin").lastModified());
    assertEquals(TIME, new File(dest, "src/sub").lastModified());
  }

  @Test public void plainArchiveRoundTripsAndCompresses() throws IOException {
    File archive = pack("plain.b1", null, Long.MAX_VALUE);
    assertTrue(FileSignature.isB1(FileSignature.readHeader(archive)));
    // The text is compressed well, the random bytes can't be.
    assertTrue(archive.length() < noise.length + text.length / 4);
    assertRoundTrip(extract(archive, null, "", Collections.<String>emptyList()));
  }

  @Test public void listsEntriesFoldersAndTimes() throws IOException {
    File archive = pack("list.b1", null, Long.MAX_VALUE);
    ArchiveListing listing = new ArchiveListing(new FileRecord("", null, null, new TreeMap<String, FileRecord>()));
    new FileTreeWriter(new Reporter()).write(archive, null, null, listing, null, null, null);
    Map<String, FileRecord> root = listing.root.children;
    // Top-level names come back sorted, src before top.txt, matching the TreeMap root.
    assertEquals(Arrays.asList("src", "top.txt"), new ArrayList<String>(root.keySet()));
    FileRecord dir = root.get("src");
    assertEquals(Arrays.asList("a.txt", "empty.txt", "emptydir", "sub"), new ArrayList<String>(dir.children.keySet()));
    FileRecord sub = dir.children.get("sub");
    assertEquals(Long.valueOf(noise.length), sub.children.get("b.bin").size);
    assertEquals(Long.valueOf(TIME), sub.children.get("b.bin").modified);
    assertEquals(Long.valueOf(TIME), sub.modified);
    // A folder has a null size, while the empty file reports 0.
    assertNull(sub.size);
    assertTrue(dir.children.get("emptydir").children.isEmpty());
    assertEquals(Long.valueOf(0), dir.children.get("empty.txt").size);
    assertFalse(listing.encrypted);
  }

  @Test public void extractsChosenEntriesUnderPrefix() throws IOException {
    File archive = pack("some.b1", null, Long.MAX_VALUE);
    // The /src/ prefix drops the src level and the includes are relative to it; choosing sub
    // brings its whole subtree, including deeper.
    File dest = extract(archive, null, "/src/", Arrays.asList("sub", "empty.txt"));
    Map<String, byte[]> actual = contents(dest);
    assertEquals(Arrays.asList("empty.txt", "sub/", "sub/b.bin", "sub/deeper/", "sub/deeper/c.jpg"),
        new ArrayList<String>(actual.keySet()));
    assertArrayEquals(noise, actual.get("sub/b.bin"));
  }

  @Test public void passwordArchiveRoundTripsEncrypted() throws IOException {
    File archive = pack("secret.b1", "pa55", Long.MAX_VALUE);
    byte[] bytes = Files.readAllBytes(archive.toPath());
    // c.jpg is stored uncompressed, so without encryption its text would show.
    assertEquals(-1, Bytes.indexOf(bytes, Arrays.copyOf(text, 64)));
    // The name b.bin must not appear either, so entry names are encrypted as well.
    assertEquals(-1, Bytes.indexOf(bytes, "b.bin".getBytes(StandardCharsets.UTF_8)));
    assertRoundTrip(extract(archive, "pa55", "", Collections.<String>emptyList()));

    ArchiveListing listing = new ArchiveListing(new FileRecord("", null, null, new TreeMap<String, FileRecord>()));
    // Listing with the right password succeeds and marks the listing encrypted.
    new FileTreeWriter(new Reporter()).write(archive, "pa55", null, listing, null, null, null);
    assertTrue(listing.encrypted);
    assertNotNull(listing.root.children.get("src"));
  }

  @Test public void wrongOrMissingPasswordFails() throws IOException {
    File archive = pack("secret.b1", "pa55", Long.MAX_VALUE);
    assertPasswordError(archive, "wrong", "Wrong password");
    assertPasswordError(archive, null, "No password");
  }

  private void assertPasswordError(File archive, String password, String message) throws IOException {
    try {
      extract(archive, password, "", Collections.<String>emptyList());
      fail();
    } catch (PasswordException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test public void splitArchiveRoundTripsFromFirstVolume() throws IOException {
    // A 40000-byte volume size splits well over 300 KB of data into more than five volumes named
    // split.partN.b1.
    File archive = pack("split.b1", "pa55", 40000);
    File[] volumes = archive.getParentFile().listFiles();
    Arrays.sort(volumes);
    assertTrue(volumes.length > 5);
    for (File volume : volumes) {
      assertTrue(volume.getName(), volume.getName().matches("split\\.part\\d+\\.b1"));
      // Every volume except the last is exactly 40000 bytes; the last is the one numbered with the
      // volume count, since numbering starts at 1.
      if (!volume.getName().equals("split.part" + volumes.length + ".b1")) assertEquals(40000, volume.length());
    }
    File first = new File(archive.getParentFile(), "split.part1.b1");
    // resolveFirstVolume maps any part, here part3, to part1.
    assertEquals(first, SplitArchiveResolver.resolveFirstVolume(new File(archive.getParentFile(), "split.part3.b1")));
    assertRoundTrip(extract(first, "pa55", "", Collections.<String>emptyList()));
  }

  @Test public void missingVolumeIsReported() throws IOException {
    File archive = pack("split.b1", null, 40000);
    File second = new File(archive.getParentFile(), "split.part2.b1");
    assertTrue(second.delete());
    try {
      extract(new File(archive.getParentFile(), "split.part1.b1"), null, "", Collections.<String>emptyList());
      fail();
    } catch (VolumeNotFoundException e) {
      // The exception carries the missing volume's full path in volumeName.
      assertEquals(second.getPath(), e.volumeName);
    }
  }

  @Test public void errorMidwayRemovesCreatedFiles() throws IOException {
    File dir = tmp.newFolder();
    Reporter reporter = new Reporter();
    // Cancelling at progress 50 stops archiving partway; the output folder must be empty
    // afterwards, so any volumes already written are removed.
    reporter.cancelAt = 50;
    try {
      new B1Archiver().archive(Arrays.asList(src, top), new File(dir, "x.b1"), reporter, null, 40000);
      fail();
    } catch (CancellationException expected) {
    }
    assertEquals(50, reporter.progress);
    assertEquals(0, dir.listFiles().length);
  }

  @Test public void nonArchiveIsReportedAsSuch() throws IOException {
    File fake = new File(tmp.newFolder(), "fake.b1");
    write(fake, text);
    try {
      extract(fake, null, "", Collections.<String>emptyList());
      fail();
    } catch (RuntimeException e) {
      // Only the end of the message is checked, so any prefix before it is allowed.
      assertTrue(e.getMessage(), e.getMessage().endsWith("File is not an archive"));
    }
  }

  /** A folder stored as "." is listed, and so chosen, as "_". */
  @Test public void extractsAChosenFolderByItsListedName() throws IOException {
    File archive = new File(tmp.newFolder(), "dot.b1");
    // Only the key sets are compared, so choosing _ must bring every entry below sub, with paths
    // relative to it.
    new B1Archiver().archive(Arrays.asList(new File(src, "sub/.")), archive, new Reporter(), null, Long.MAX_VALUE);
    File dest = extract(archive, null, "", Arrays.asList("_"));
    assertEquals(contents(new File(src, "sub")).keySet(), contents(dest).keySet());
  }

  @Test public void failedVolumeFinishClosesItsStream() throws IOException {
    final boolean[] closed = {false};
    // The output records when its stream is closed and fails every seek, so finish(false) throws
    // with the stream open; the test requires the stream closed anyway.
    ArchiveFileWriter volume = new ArchiveFileWriter("B1", 1, TIME, "test", Long.MAX_VALUE, new SeekableOutput() {
      @Override public OutputStream open() {
        return new ByteArrayOutputStream() {
          @Override public void close() { closed[0] = true; }
        };
      }
      @Override public void seek(OutputStream stream, long position) throws IOException {
        throw new IOException("No space left on device");
      }
      @Override public void commit() {}
    }, null, null);
    volume.addChunk(new DataChunk(new byte[4], 0, 4));
    try {
      volume.finish(false);
      fail();
    } catch (IOException expected) {
    }
    assertTrue(closed[0]);
  }

  /** The sanitized name's own failure is reported, not the first name's. */
  @Test public void failedRetryReportsItsOwnError() throws IOException {
    ChildCreator creator = new ChildCreator(tmp.getRoot(), "file") {
      @Override protected void createChild(String name) throws IOException {
        // A name with a colon fails with one message and any other name with a different one, so
        // the two attempts can be told apart.
        throw new IOException(name.contains(":") ? "Invalid argument" : "Permission denied");
      }
    };
    try {
      creator.resolveChild("a:b", PlainNameResolver.INSTANCE);
      fail();
    } catch (IOException e) {
      // The thrown IOException's cause is the failure of the second attempt, on a name without the
      // colon.
      assertEquals("Permission denied", e.getCause().getMessage());
    }
  }
}
