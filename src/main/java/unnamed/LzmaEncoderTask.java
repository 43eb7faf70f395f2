package unnamed;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Runs the LZMA encoder on an executor thread.
 * Data written to this stream passes through a pipe to the encoder,
 * whose output goes to the archive stream.
 */
public final class LzmaEncoderTask extends PositionedStream implements Callable<Void> {
  /**
   * Fields are all assigned before the constructor submits this task, so the executor thread sees
   * them set.
   */
  private final CodecInfo options;
  /** Number of uncompressed bytes written into the encoder */
  long bytesWritten;

  /**
   * Released first thing in encode(), before any header byte is written.
   */
  public final CountDownLatch encodeStarted = new CountDownLatch(1);
  /**
   * Released in call()'s finally block, so it reaches zero whether encode() returns or throws.
   */
  public final CountDownLatch encodeFinished = new CountDownLatch(1);

  /**
   * Callers write into pipeOut while encode() reads pipeIn on the executor thread.
   */
  private final BytePipe pipe = new BytePipe();
  // bridge between data producer and encoder
  final InputStream pipeIn = pipe.input;
  final OutputStream pipeOut = pipe.output;
  // where to write actual encoded data
  private final OutputStream buffered;
  private final BlockPosition position;

  public final Future<Void> task;

  /**
   * Runs on the executor thread. encode() always returns null here, so success shows as a null
   * result.
   */
  @Override
  public Void call() throws Exception {
    try {
      return encode();
    } finally {
      encodeFinished.countDown();
      pipeIn.close();
    }
  }

  public LzmaEncoderTask(CodecInfo options, BlockSink dest, ExecutorService pool) throws IOException {
    this.options = options;
    buffered = new BufferedOutputStream(dest);
    position = dest.position(); // just capture the offset
    // Submitted last, so encode() never runs against a half-built object.
    task = pool.submit(this);
  }

  /**
   * Volume index and offset are the values captured at construction. Only the inner offset moves,
   * following the uncompressed bytes written so far.
   */
  @Override
  public BlockPosition position() throws IOException {
    return new BlockPosition(position.volumeIndex, position.blockOffset, bytesWritten);
  }

  @Override
  public void write(int b) throws IOException {
    // bytesWritten only grows after the pipe accepts the byte, so a failed write is not counted.
    try {
      pipeOut.write(b);
      bytesWritten++;
    } catch (IOException e) {
      waitForTask();
      throw e;
    }
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    try {
      pipeOut.write(bytes, offset, length);
      bytesWritten += length;
    } catch (IOException e) {
      waitForTask();
      throw e;
    }
  }

  @Override
  public void writeChunk(Chunk seg) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() throws IOException {
    // The write side is closed before the wait, so the encoder reaches the end of its input
    // instead of blocking on it.
    pipeOut.close();
    try {
      encodeFinished.await();
      task.get();
    } catch (Exception e) {
      // Any failure, including interruption of the wait, comes back as an IOException carrying the
      // cause.
      throw (IOException) new IOException().initCause(e);
    }
  }

  /** Runs the encoder */
  private Void encode() throws IOException {
    // -- Encoder start --
    encodeStarted.countDown();
    // Settings are copied from options only when in range. Otherwise the defaults set below
    // remain: dictionary 1 MiB, nice length 32, lc 3, lp 0, pb 2.
    LZMA2Options lzmaOptions = new LZMA2Options();
    lzmaOptions.setDictSize(1 << 20);
    lzmaOptions.setNiceLen(32);
    lzmaOptions.setLcLp(3, 0);
    lzmaOptions.setPb(2);
    int dictionarySize = options.dictionarySize;
    if (dictionarySize >= LZMA2Options.DICT_SIZE_MIN && dictionarySize <= (1 << 29)) {
      lzmaOptions.setDictSize(dictionarySize);
    }
    int niceLen = options.niceLength;
    if (niceLen >= LZMA2Options.NICE_LEN_MIN && niceLen <= 273) {
      lzmaOptions.setNiceLen(niceLen);
    }
    // Five header bytes come before any coded data: the properties byte (pb * 5 + lp) * 9 + lc,
    // then the dictionary size in little-endian order. 0x100000 gives 00 00 10 00.
    byte[] header = new byte[5];
    header[0] = (byte) ((lzmaOptions.getPb() * 5 + lzmaOptions.getLp()) * 9 + lzmaOptions.getLc());
    for (int idx = 0; idx < 4; idx++) header[1 + idx] = (byte) (lzmaOptions.getDictSize() >> 8 * idx);
    buffered.write(header);
    // Raw LZMA with an end marker, so the reader needs no size.
    LZMAOutputStream out = new LZMAOutputStream(buffered, lzmaOptions, true);
    byte[] buffer = new byte[65536];
    int n;
    while ((n = pipeIn.read(buffer)) >= 0) {
      if (Thread.interrupted()) throw new InterruptedIOException();
      out.write(buffer, 0, n);
    }
    // finish() writes the end marker without closing the archive stream below.
    out.finish();
    buffered.flush();
    return null;
  }

  static void release(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      // ignored
    }
  }

  /** Rethrows the encoder's failure once it has finished */
  private void waitForTask() throws IOException {
    // Returns without blocking while the encoder still runs. The caller then rethrows its own
    // error.
    if (encodeFinished.getCount() == 0) {
      try {
        task.get();
      } catch (Exception e) {
        throw (IOException) new IOException().initCause(e);
      }
    }
  }

  public static void awaitLatch(CountDownLatch latch) {
    try {
      latch.await();
    } catch (InterruptedException e) {
      // The interrupt flag is restored, and the method returns without the latch reaching zero.
      Thread.currentThread().interrupt();
    }
  }
}
