/*
 * Checks that ZipCompressor output reads back through java.util.zip and through ZipExtractor when
 * extracting and listing, with and without an AES password. It also covers wrong and missing
 * passwords, how entry names are decoded, and that CharsetFallbackEncoder offers each password
 * encoding only once. makeFiles builds a fixed tree; tree maps a folder to path and "length:CRC"
 * pairs, and flatten maps a listing to path and size, with sizes reducing a tree to the same form
 * so that the two can be compared. These static helpers are also used by RarServiceTest.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZIP written by ZipCompressor and read by ZipExtractor and java.util.zip, with and without password. */
@RunWith(RobolectricTestRunner.class)
public class ZipCompressorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A progress reporter that ignores progress, runs each cancel hook at once, and never reports a
   * cancellation.
   */
  static final ProgressReporter PROGRESS = new ProgressReporter() {
    @Override public void setProgress(int progress) {}
    @Override public void addCancelHook(Runnable runnable) { runnable.run(); }
    @Override public void checkCancelled() {}
  };

  /** docs/a.txt, docs/sub/b.bin and c.txt; returns the sources docs and c.txt. */
  static List<File> makeFiles(File src) throws IOException {
    File docs = new File(src, "docs");
    // The assertion fails if the folder already exists, so every run starts from a fresh tree.
    assertTrue(new File(docs, "sub").mkdirs());
    Files.write("alpha".getBytes(UTF_8), new File(docs, "a.txt"));
    byte[] random = new byte[100_000];
    // Seed 1 makes the 100000 bytes the same on every run.
    new Random(1).nextBytes(random);
    Files.write(random, new File(docs, "sub/b.bin"));
    // UTF-8 gives the u-umlaut two bytes, so content with non-ASCII text is part of the round
    // trip.
    Files.write("gamma \u00fc".getBytes(UTF_8), new File(src, "c.txt"));
    // The docs folder is passed rather than its files, so the compressor has to walk into the
    // subfolders itself.
    return Arrays.asList(docs, new File(src, "c.txt"));
  }

  /** Length and CRC of the bytes. */
  static String digest(byte[] bytes) {
    // For example, "alpha" gives "5:" followed by its CRC-32 in hex.
    return bytes.length + ":" + Hashing.crc32().hashBytes(bytes);
  }

  /** Relative path to digest of the content; folders end in "/" and map to "". */
  static Map<String, String> tree(File dir, boolean withFolders) throws IOException {
    Map<String, String> map = new TreeMap<>();
    walk(dir, "", withFolders, map);
    return map;
  }

  private static void walk(File dir, String prefix, boolean withFolders, Map<String, String> map) throws IOException {
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        // Folders are keyed with a trailing "/" and an empty value, which is how java.util.zip
        // names directory entries in the first test.
        if (withFolders) map.put(prefix + f.getName() + "/", "");
        walk(f, prefix + f.getName() + "/", withFolders, map);
      } else {
        map.put(prefix + f.getName(), digest(Files.toByteArray(f)));
      }
    }
  }

  /** Path to size (-1 for folders) of a listed tree. */
  static Map<String, Long> flatten(FileRecord record, String prefix, Map<String, Long> map) {
    for (FileRecord child : record.children.values()) {
      // A null children map marks a file; a folder has a map, even an empty one.
      if (child.children == null) {
        map.put(prefix + child.name, child.size);
      } else {
        map.put(prefix + child.name + "/", -1L);
        flatten(child, prefix + child.name + "/", map);
      }
    }
    return map;
  }

  static Map<String, Long> sizes(Map<String, String> tree) {
    Map<String, Long> map = new TreeMap<>();
    for (Map.Entry<String, String> e : tree.entrySet()) {
      // The length is the part before ":", so "5:…" becomes 5, and folders get -1 to match
      // flatten.
      map.put(e.getKey(), e.getKey().endsWith("/") ? -1L : Long.parseLong(e.getValue().split(":")[0]));
    }
    return map;
  }

  static ArchiveListing list(File archive, String password) {
    ArchiveListing listing = new ArchiveListing(new FileRecord(archive.getPath(), null, null, new HashMap<String, FileRecord>()));
    // Passing a listing and no output folder makes the extractor fill in the listing instead of
    // writing files.
    new ZipExtractor(PROGRESS, password).extract(archive, null, listing, null, Collections.<String>emptyList(), null);
    return listing;
  }

  @Test
  public void plainZipIsReadBackByJavaUtilZipAndByTheApp() throws Exception {
    File src = tmp.newFolder("src");
    File zip = new File(tmp.getRoot(), "out.zip");
    new ZipCompressor().archive(makeFiles(src), zip, PROGRESS, null, 0);
    Map<String, String> expected = tree(src, true);

    Map<String, String> read = new TreeMap<>();
    try (ZipFile zipFile = new ZipFile(zip)) {
      for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        try (InputStream in = zipFile.getInputStream(entry)) {
          // Directory entries map to "", just as tree maps folders, so the two maps can be
          // compared directly.
          read.put(entry.getName(), entry.isDirectory() ? "" : digest(ByteStreams.toByteArray(in)));
        }
      }
    }
    assertEquals(expected, read);

    File out = tmp.newFolder("out");
    List<String> extracted = new ArrayList<>();
    new ZipExtractor(PROGRESS, null).extract(zip, out, null, "", Collections.<String>emptyList(), extracted);
    assertEquals(expected, tree(out, true));
    // Only the three files are reported as extracted; folders are not counted.
    assertEquals(3, extracted.size());

    ArchiveListing listing = list(zip, null);
    assertEquals(sizes(expected), flatten(listing.root, "", new TreeMap<String, Long>()));
    assertFalse(listing.encrypted);
  }

  @Test
  public void encryptedZipRoundTripAndPasswordErrors() throws Exception {
    File src = tmp.newFolder("src");
    File zip = new File(tmp.getRoot(), "secret.zip");
    // The password holds a non-ASCII letter, so its encoding matters when the archive is
    // decrypted.
    new ZipCompressor().archive(makeFiles(src), zip, PROGRESS, "p\u00e4ss", 0);
    List<FileHeader> headers = new net.lingala.zip4j.ZipFile(zip).getFileHeaders();
    // Three headers for three files: the folders add no headers of their own here.
    assertEquals(3, headers.size());
    for (FileHeader header : headers) {
      assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
    }

    File out = tmp.newFolder("out");
    new ZipExtractor(PROGRESS, "p\u00e4ss").extract(zip, out, null, "", Collections.<String>emptyList(), null);
    assertEquals(tree(src, false), tree(out, false));
    // Listing without a password still marks the archive as encrypted.
    assertTrue(list(zip, null).encrypted);

    File wrong = tmp.newFolder("wrong");
    PasswordException e = assertThrows(PasswordException.class, () ->
        new ZipExtractor(PROGRESS, "pass").extract(zip, wrong, null, "", Collections.<String>emptyList(), null));
    assertTrue(e.getMessage(), e.getMessage().contains("Wrong Password"));
    // The wrong password leaves no files behind.
    assertEquals(Collections.emptyMap(), tree(wrong, false));

    e = assertThrows(PasswordException.class, () ->
        new ZipExtractor(PROGRESS, null).extract(zip, wrong, null, "", Collections.<String>emptyList(), null));
    assertEquals("No password", e.getMessage());
  }

  @Test
  public void namesAreDecodedAsUtf8ElseInTheZipCodePage() throws Exception {
    File zip = new File(tmp.getRoot(), "names.zip");
    // The stream writes names in Cp437, so the names carry no UTF-8 marking.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip), Charset.forName("Cp437"))) {
      out.putNextEntry(new ZipEntry("\u00e7a.txt")); // byte 0x87, not UTF-8
      // The UTF-8 bytes of "çb.txt", read as Cp437 and written back in Cp437, go into the zip as
      // those same UTF-8 bytes, so the reader has to try UTF-8 first and fall back to the code
      // page for the other name.
      out.putNextEntry(new ZipEntry(new String("\u00e7b.txt".getBytes(UTF_8), Charset.forName("Cp437"))));
    }
    assertEquals(new HashSet<>(Arrays.asList("\u00e7a.txt", "\u00e7b.txt")), list(zip, null).root.children.keySet());
  }

  @Test
  public void passwordEncodingsAreOfferedOnce() {
    CharsetFallbackEncoder encoder = new CharsetFallbackEncoder("abc\u00e9".toCharArray());
    List<String> seen = new ArrayList<>();
    do {
      // ISO-8859-1 maps every byte to one char, so two different byte arrays always give two
      // different strings.
      String encoded = new String(encoder.encoded, ISO_8859_1);
      assertFalse(encoded, seen.contains(encoded));
      seen.add(encoded);
    } while (encoder.nextEncoding());
  }
}
