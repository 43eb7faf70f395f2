/*
 * Builds real 7z archives with the external 7z command from the files that
 * ZipCompressorTest.makeFiles writes. It then lists them through ArchiveOpener into an
 * ArchiveListing, or extracts them into a temporary folder, and compares the trees with
 * ZipCompressorTest's helpers. Plain, split and encrypted archives are covered, including
 * encrypted headers. A damaged archive is simulated by a dynamic IInArchive proxy that feeds
 * ArchiveExtractCallback one item plus an archive-level error flag. The 7z tool must be on the
 * PATH.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.ZipCompressorTest.PROGRESS;
import static unnamed.ZipCompressorTest.flatten;
import static unnamed.ZipCompressorTest.sizes;
import static unnamed.ZipCompressorTest.tree;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.PropID;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * 7z archives made by the 7z tool, listed and extracted through 7-Zip-JBinding.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ArchiveOpenerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File sevenZip(File src, String name, String... options) throws Exception {
    return sevenZip(src, new File(tmp.getRoot(), name), options);
  }

  /** Packs docs and c.txt of src with the 7z tool. */
  static File sevenZip(File src, File archive, String... options) throws Exception {
    // "a" adds files and -bd turns off the progress indicator; options precede the file list so
    // switches like -p and -v apply to it.
    List<String> command = new ArrayList<>(Arrays.asList("7z", "a", "-bd", archive.getPath()));
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("docs", "c.txt"));
    // Running inside src keeps stored names relative, with docs and c.txt at the root; the merged
    // output is drained before waitFor so a full pipe cannot block the tool.
    Process p = new ProcessBuilder(command).directory(src).redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    return archive;
  }

  /**
   * A listing with no output folder only fills listing.root with entries and records encryption in
   * listing.encrypted.
   */
  private static ArchiveListing list(File archive, String password) {
    ArchiveListing listing = new ArchiveListing(new FileRecord(archive.getPath(), null, null, new HashMap<String, FileRecord>()));
    new ArchiveOpener(PROGRESS).extract(archive, null, password, listing, null, Collections.<String>emptyList(), null);
    return listing;
  }

  /**
   * With no chosen entries the whole archive is written, as the tree comparisons below confirm.
   */
  private File extract(File archive, String password) throws Exception {
    File out = tmp.newFolder();
    new ArchiveOpener(PROGRESS).extract(archive, out, password, null, "", Collections.<String>emptyList(), new ArrayList<String>());
    return out;
  }

  @Test
  public void sevenZipIsListedAndExtracted() throws Exception {
    File src = tmp.newFolder("src");
    ZipCompressorTest.makeFiles(src);
    File archive = sevenZip(src, "plain.7z");
    ArchiveListing listing = list(archive, null);
    assertEquals(sizes(tree(src, true)), flatten(listing.root, "", new TreeMap<String, Long>()));
    assertFalse(listing.encrypted);
    assertEquals(tree(src, true), tree(extract(archive, null), true));
    // split into volumes plain.7z.001, .002, ...
    File split = sevenZip(src, "split.7z", "-v30k");
    // Opening the .001 volume is enough; the tree matches only if the other volumes were read as
    // well.
    assertEquals(tree(src, true), tree(extract(new File(split.getPath() + ".001"), null), true));
  }

  /** An archive cut short: 7-Zip reports each item as read and flags the damage on the archive alone. */
  @Test
  public void anArchiveFlaggedAsDamagedEndsInADataError() throws Exception {
    File cut = tmp.newFile("cut.zip");
    File out = tmp.newFolder();
    ArchiveExtractCallback callback = new ArchiveExtractCallback(PROGRESS, null, out, null, new ArrayList<String>());
    // The empty cut.zip only gives the callback a name, which appears in the error message.
    callback.openStream(cut.getPath());
    IInArchive archive = (IInArchive) Proxy.newProxyInstance(IInArchive.class.getClassLoader(),
        new Class<?>[] {IInArchive.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getNumberOfItems": return 1;
            // The second argument is the PropID asked for; the single item is a file named a.txt.
            case "getProperty": return args[1] == PropID.PATH ? "a.txt" : args[1] == PropID.IS_FOLDER ? false : null;
            case "getArchiveProperty": return args[0] == PropID.ERROR_FLAGS ? 32 : null; // unexpected end
            case "extract":
              // The item itself is written and reported OK, so the failure can only come from the
              // archive-level flag.
              callback.getStream(0, ExtractAskMode.EXTRACT).write("a".getBytes());
              callback.setOperationResult(ExtractOperationResult.OK);
              return null;
            default: return null;
          }
        });
    callback.extract(archive, "", Collections.<String>emptyList());
    // close(false) raises the collected error as a MultiException that names the file.
    MultiException e = assertThrows(MultiException.class, () -> callback.close(false));
    assertEquals("DATAERROR: cut.zip", e.getMessage());
  }

  @Test
  public void encryptedSevenZipNeedsTheRightPassword() throws Exception {
    File src = tmp.newFolder("src");
    ZipCompressorTest.makeFiles(src);
    File archive = sevenZip(src, "secret.7z", "-psecret");
    assertTrue(list(archive, null).encrypted);
    assertEquals(tree(src, true), tree(extract(archive, "secret"), true));

    // With no password the message is "No password"; a wrong password fails as well.
    PasswordException e = assertThrows(PasswordException.class, () -> extract(archive, null));
    assertEquals("No password", e.getMessage());
    assertThrows(PasswordException.class, () -> extract(archive, "wrong"));
    // encrypted names: opening already needs the password
    File hidden = sevenZip(src, "hidden.7z", "-psecret", "-mhe=on");
    assertThrows(PasswordException.class, () -> list(hidden, "wrong"));
    assertEquals(tree(src, true), tree(extract(hidden, "secret"), true));
  }
}
