/*
 * Presents the numbered volumes of a split file as one seekable IInStream. The constructor opens
 * the volumes in order through the callback and records where each one starts. seek only moves a
 * shared position. read maps that position to one volume and reads no further than that volume's
 * end, so a single call never spans two volumes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.sf.sevenzipjbinding.IArchiveOpenVolumeCallback;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.SevenZipException;

/**
 * The volumes "name.001", "name.002", ... of a split file as one stream. Unlike the library's
 * VolumedArchiveInStream it takes any first volume name ending in ".001", not only "*.7z.001".
 */
final class VolumedInStream implements IInStream {

  private final List<IInStream> volumes = new ArrayList<IInStream>();
  // starts[i] is the offset of volume i in the joined stream; the last element is the total size
  private final List<Long> starts = new ArrayList<Long>();
  private long position;

  VolumedInStream(String firstVolume, IArchiveOpenVolumeCallback callback) throws SevenZipException {
    // Drops the trailing "001", so "x.zip.001" gives the base "x.zip." and the lookups
    // "x.zip.001", "x.zip.002".
    String base = firstVolume.substring(0, firstVolume.length() - 3);
    starts.add(0L);
    // Volumes are looked up until the first one the callback does not find.
    for (IInStream volume; (volume = callback.getStream(base + String.format("%03d", volumes.size() + 1))) != null;) {
      volumes.add(volume);
      // seek to the end returns the volume's size, so sizes 100 and 50 give starts [0, 100, 150].
      starts.add(starts.get(starts.size() - 1) + volume.seek(0, SEEK_END));
    }
    if (volumes.isEmpty()) {
      throw new SevenZipException("Cannot open " + firstVolume);
    }
    // Looked up again so the callback names the first volume, as when only it had been opened.
    callback.getStream(firstVolume);
  }

  @Override
  public long seek(long offset, int seekOrigin) throws SevenZipException {
    // SEEK_END counts from the total size; any origin other than SET or CUR is treated as END.
    long base = seekOrigin == SEEK_SET ? 0 : seekOrigin == SEEK_CUR ? position : starts.get(volumes.size());
    if (base + offset < 0) {
      throw new SevenZipException("Seek to a negative position");
    }
    position = base + offset;
    return position;
  }

  @Override
  public int read(byte[] data) throws SevenZipException {
    int i = volumes.size() - 1;
    // Scans back to the volume whose start is at or before the position: with starts [0, 100, 150]
    // and position 120, i = 1 and left = 30.
    while (i > 0 && starts.get(i) > position) {
      i--;
    }
    long left = starts.get(i + 1) - position;
    if (left <= 0 || data.length == 0) {
      return 0;
    }
    IInStream volume = volumes.get(i);
    volume.seek(position - starts.get(i), SEEK_SET);
    byte[] buffer = left < data.length ? new byte[(int) left] : data;
    int n = volume.read(buffer);
    if (buffer != data) {
      System.arraycopy(buffer, 0, data, 0, n);
    }
    position += n;
    return n;
  }

  @Override
  public void close() {
    // The volumes belong to the callback, which closes them.
  }
}
