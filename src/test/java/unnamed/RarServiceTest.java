package unnamed;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.ZipCompressorTest.PROGRESS;
import static unnamed.ZipCompressorTest.flatten;
import static unnamed.ZipCompressorTest.sizes;
import static unnamed.ZipCompressorTest.tree;

import com.google.common.io.Files;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored RAR 4 archives written here, read through RarExtractor, RarService and the native unrar stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RarServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final int DOS_TIME = (2020 - 1980) << 25 | 5 << 21 | 6 << 16 | 7 << 11 | 8 << 5 | 5; // 2020-05-06 07:08:10

  /** A stored RAR 4 volume: marker, main header (flags 1 = volume, 0x10 = "partN" names), entries, end. */
  static final class Rar4 {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Rar4(int mainFlags) {
      out.writeBytes("Rar!\u001a\u0007\u0000".getBytes(US_ASCII));
      block(0x73, mainFlags, new byte[6]);
    }

    private void block(int type, int flags, byte[] rest) {
      ByteBuffer b = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
      b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
      CRC32 crc = new CRC32();
      crc.update(b.array(), 2, rest.length + 5);
      b.putShort(0, (short) crc.getValue());
      out.writeBytes(b.array());
    }

    /** flags: 1 continued from the last volume, 2 continued in the next, 4 encrypted, 0xe0 folder. */
    Rar4 entry(String name, byte[] data, int flags, long size, long crc) {
      byte[] n = name.getBytes(US_ASCII);
      ByteBuffer h = ByteBuffer.allocate(25 + n.length).order(ByteOrder.LITTLE_ENDIAN);
      h.putInt(data.length).putInt((int) size).put((byte) 2).putInt((int) crc).putInt(DOS_TIME)
          .put((byte) 20).put((byte) 0x30).putShort((short) n.length).putInt(flags == 0xe0 ? 0x10 : 0x20).put(n);
      block(0x74, 0x8000 | flags, h.array());
      out.writeBytes(data);
      return this;
    }

    Rar4 entry(String name, byte[] data, int flags) {
      return entry(name, data, flags, data.length, crc(data));
    }

    File write(File file, int endFlags) throws Exception {
      block(0x7b, endFlags, new byte[0]);
      Files.write(out.toByteArray(), file);
      return file;
    }
  }

  static long crc(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    return crc.getValue();
  }

  /** The files of ZipCompressorTest.makeFiles in src, stored in one RAR. */
  static File storedRar(File src, File file) throws Exception {
    Rar4 rar = new Rar4(0).entry("docs", new byte[0], 0xe0);
    for (String name : Arrays.asList("docs/a.txt", "docs/sub/b.bin", "c.txt")) {
      rar.entry(name, Files.toByteArray(new File(src, name)), 0);
    }
    return rar.write(file, 0);
  }

  static ArchiveListing list(File rar) throws Exception {
    ArchiveListing listing = new ArchiveListing(new FileRecord(rar.getPath(), null, null, new HashMap<String, FileRecord>()));
    new RarExtractor(PROGRESS).extract(rar, null, null, listing, null, Collections.<String>emptyList(), null);
    return listing;
  }

  static File extract(File rar, File out) throws Exception {
    new RarExtractor(PROGRESS).extract(rar, null, out, null, "", Collections.<String>emptyList(), new ArrayList<String>());
    return out;
  }

  @Test
  public void rarIsListedAndExtracted() throws Exception {
    File src = tmp.newFolder("src");
    ZipCompressorTest.makeFiles(src);
    File file = storedRar(src, new File(tmp.getRoot(), "x.rar"));

    ArchiveListing listing = list(file);
    assertEquals(sizes(tree(src, true)), flatten(listing.root, "", new TreeMap<String, Long>()));
    assertFalse(listing.encrypted);
    long time = net.lingala.zip4j.util.Zip4jUtil.dosToExtendedEpochTme(DOS_TIME);
    assertEquals(time, (long) listing.root.children.get("c.txt").modified);

    File out = extract(file, tmp.newFolder("out"));
    assertEquals(tree(src, true), tree(out, true));
    assertEquals(time, new File(out, "docs/sub/b.bin").lastModified());
    assertEquals(time, new File(out, "docs").lastModified());
  }

  @Test
  public void anEncryptedEntryMarksTheArchiveAndNeedsAPassword() throws Exception {
    File file = new Rar4(0).entry("secret.txt", new byte[16], 4).entry("plain.txt", "x".getBytes(UTF_8), 0)
        .write(new File(tmp.getRoot(), "secret.rar"), 0);
    assertTrue(list(file).encrypted);
    RarException e = assertThrows(RarException.class, () -> extract(file, tmp.newFolder()));
    assertEquals(RarErrorCode.MISSING_PASSWORD, e.errorCode);
  }

  @Test
  public void volumesAreJoinedAndAMissingOneIsNamed() throws Exception {
    byte[] data = new byte[5000];
    new java.util.Random(2).nextBytes(data);
    byte[] head = Arrays.copyOf(data, 3000), tail = Arrays.copyOfRange(data, 3000, 5000);
    File first = new Rar4(0x11).entry("big.bin", head, 2, data.length, crc(head))
        .write(new File(tmp.getRoot(), "set.part1.rar"), 1);

    VolumeNotFoundException e = assertThrows(VolumeNotFoundException.class, () -> extract(first, tmp.newFolder()));
    assertEquals(new File(tmp.getRoot(), "set.part2.rar").getPath(), e.volumeName);

    new Rar4(0x11).entry("big.bin", tail, 1, data.length, crc(data)).write(new File(tmp.getRoot(), "set.part2.rar"), 0);
    File out = extract(first, tmp.newFolder());
    assertTrue(Arrays.equals(data, Files.toByteArray(new File(out, "big.bin"))));
  }
}
