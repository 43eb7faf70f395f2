package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs the LZMA encoder on an executor thread.
 * Data written to this stream passes through a pipe to the encoder,
 * whose output goes to the archive stream.
 */
public final class LzmaEncoderTask extends PositionedStream implements Callable {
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
  private final InputStream pipeIn = pipe.input;
  private final OutputStream pipeOut = pipe.output;
  // where to write actual encoded data
  private final OutputStream buffered;
  private final BlockPosition position;

  public final Future<Void> task;

  /**
   * Runs on the executor thread. encode() always returns null here, so success shows as a null
   * result.
   */
  @Override
  public Object call() throws Exception {
    try {
      return encode();
    } finally {
      encodeFinished.countDown();
      pipeIn.close();
    }
  }

  public LzmaEncoderTask(CodecInfo options, ArchiveIndex dest, ExecutorService pool) throws IOException {
    this.options = options;
    buffered = new BufferedOutputStream(dest);
    position = dest.position(); // just capture the offset
    // Submitted last, so encode() never runs against a half-built object.
    task = pool.submit(this);
  }

  /**
   * Block index and offset are the values captured at construction. Only the inner offset moves,
   * following the uncompressed bytes written so far.
   */
  @Override
  public BlockPosition position() throws IOException {
    return new BlockPosition(position.blockIndex, position.blockOffset, bytesWritten);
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
    // Settings are copied from options only when in range. Otherwise the values set in the new i
    // remain.
    final i encoder = new i();
    encoder.R = true;
    int dictionarySize = options.dictionarySize;
    // Dictionary sizes above 1 << 29 or not positive are ignored. F is twice the smallest c with 1
    // << c >= size: 1 << 20 gives F = 40, 3 << 20 gives F = 44.
    if (dictionarySize > 0 && dictionarySize <= (1 << 29)) {
      encoder.K = dictionarySize;
      int c = 0;
      while (dictionarySize > 1 << c) c++;
      encoder.F = c * 2;
    }
    int niceLen = options.niceLength;
    // Nice lengths outside 5..273 are ignored.
    if (niceLen >= 5 && niceLen <= 273) {
      encoder.u = niceLen;
    }
    OutputStream outStream = buffered;
    // Five header bytes come before any coded data: one byte from I, G and J, then K in
    // little-endian order. K = 0x100000 gives 00 00 10 00.
    encoder.Z[0] = (byte) ((encoder.I + encoder.G * 5) * 9 + encoder.J);
    int idx;
    for (idx = 0; idx < 4; idx++) encoder.Z[1 + idx] = (byte) (encoder.K >> 8 * idx);
    outStream.write(encoder.Z, 0, 5);
    InputStream inStream = pipeIn;
    encoder.S = false;
    try {
      encoder.P = inStream;
      encoder.O = false;
      // Built only once per encoder. Q == 0 selects the two-hash-byte settings.
      if (encoder.f == null) {
        a bt = null;
        bt = new a();
        int numHashBytes = 4;
        if (encoder.Q == 0) numHashBytes = 2;
        bt.i = numHashBytes > 2;
        if (bt.i) {
          bt.j = 0;
          bt.k = 4;
          bt.l = 66560;
        } else {
          bt.j = 2;
          bt.k = 3;
          bt.l = 0;
        }
        encoder.f = bt;
      }
      final i.c literalEncoder = encoder.s;
      int numLiteralContextBits = encoder.I;
      int numLiteralPosStateBits = encoder.J;
      // The literal table is rebuilt only when missing or when b or c changed. Since + binds
      // tighter than <<, numStates is 1 << (b + c): b = 0, c = 3 gives 8.
      if (literalEncoder.a == null || literalEncoder.b != numLiteralPosStateBits || literalEncoder.c != numLiteralContextBits) {
        literalEncoder.c = numLiteralContextBits;
        literalEncoder.d = (1 << numLiteralContextBits) - 1;
        literalEncoder.b = numLiteralPosStateBits;
        int numStates = 1 << literalEncoder.b + literalEncoder.c;
        literalEncoder.a = new i.c.a[numStates];
        for (idx = 0; idx < numStates; idx++)
          literalEncoder.a[idx] = literalEncoder.new a();
      }
      // Buffers are resized only when K or u differ from the values recorded at the end of this
      // block.
      if (encoder.K != encoder.L || encoder.M != encoder.u) {
        a matchFinder = encoder.f;
        int historySize = encoder.K;
        int matchMaxLen = encoder.u;
        if (historySize <= 1073741567) {
          matchFinder.f = (matchMaxLen >> 1) + 16;
          int extraSizeBefore = historySize + 4096;
          // With historySize 1 << 20 and matchMaxLen 64: before 1052672, after 338, reserved
          // 526761, buffer 1579771, f 48.
          int reservedSize = (extraSizeBefore + matchMaxLen + 274) / 2 + 256;
          int extraSizeAfter = matchMaxLen + 274;
          matchFinder.u = extraSizeBefore;
          matchFinder.v = extraSizeAfter;
          int bufferSize = extraSizeBefore + extraSizeAfter + reservedSize;
          if (matchFinder.m == null || matchFinder.s != bufferSize) {
            matchFinder.m = null;
            matchFinder.s = bufferSize;
            matchFinder.m = new byte[matchFinder.s];
          }
          matchFinder.q = matchFinder.s - extraSizeAfter;
          matchFinder.c = matchMaxLen;
          int size = historySize + 1;
          if (matchFinder.b != size) {
            matchFinder.b = size;
            matchFinder.d = new int[matchFinder.b * 2];
          }
          // The mask is built from historySize - 1 by smearing bits, shifting right once, then
          // forcing the low 16 bits. With 1 << 20 it becomes 0x7FFFF, and h is l + 0x80000 =
          // 590848.
          int hs = 65536;
          if (matchFinder.i) {
            hs = historySize - 1;
            hs |= hs >> 1;
            hs |= hs >> 2;
            hs |= hs >> 4;
            hs |= hs >> 8;
            hs >>= 1;
            hs |= 0xFFFF;
            if (hs > (1 << 24)) hs >>= 1;
            matchFinder.g = hs;
            hs = matchFinder.l + (hs + 1);
          }
          if (hs != matchFinder.h) {
            matchFinder.h = hs;
            matchFinder.e = new int[matchFinder.h];
          }
        }
        encoder.L = encoder.K;
        encoder.M = encoder.u;
      }
      // All coder state is reset here before the first byte, so each task starts with fresh
      // probabilities and distances.
      encoder.g_2.a = outStream;
      encoder.b = 0;
      encoder.c = 0;
      for (idx = 0; idx < 4; idx++) encoder.d[idx] = 0;
      final m rc = encoder.g_2;
      rc.f = 0;
      rc.b = 0;
      rc.c = -1;
      rc.d = 1;
      rc.e = 0;
      m.a(encoder.h);
      m.a(encoder.m_2);
      m.a(encoder.i);
      m.a(encoder.j);
      m.a(encoder.k);
      m.a(encoder.l_2);
      m.a(encoder.o);
      i.c lc = encoder.s;
      int numStates = 1 << lc.b + lc.c;
      for (int j = 0; j < numStates; j++)
        m.a(lc.a[j].a);
      for (idx = 0; idx < 4; idx++)
        l.a(encoder.n[idx].a);
      encoder.q.a(1 << encoder.G);
      encoder.r.a(1 << encoder.G);
      l.a(encoder.p.a);
      encoder.A = false;
      encoder.y = 0;
      encoder.z = 0;
      encoder.x = 0;
      encoder.c();
      encoder.d();
      // Both length coders use u - 1 here, so u = 64 gives 63.
      encoder.q.g = encoder.u + 1 - 2;
      encoder.q.b(1 << encoder.G);
      encoder.r.g = encoder.u + 1 - 2;
      encoder.r.b(1 << encoder.G);
      encoder.N = 0;

      encodeLoop:
      do {
        // Reset on every pass. Y[0] stays true unless the pass below stops after 4096 bytes.
        long[] outProcessedArray = encoder.W;
        long[] outTotalArray = encoder.X;
        boolean[] finishedArray = encoder.Y;
        outProcessedArray[0] = 0;
        outTotalArray[0] = 0;
        finishedArray[0] = true;
        // P is handed to f once and cleared, so later passes skip this.
        if (encoder.P != null) {
          encoder.f.n = encoder.P;
          encoder.f.a();
          encoder.S = true;
          encoder.P = null;
        }
        // O is cleared at the 4096-byte yield so the next pass enters here again.
        if (!encoder.O) {
          encoder.O = true;
          final long startPos;
          startPos = encoder.N;
          // At position 0 the first byte is always a plain literal, since no earlier byte can be
          // matched.
          if (encoder.N == 0) {
            if (encoder.f.c() == 0) {
              encoder.c((int) encoder.N);
              // continue goes to the while test. Y[0] is still true, so the loop ends.
              continue;
            }
            encoder.a();
            final int pos = (int) encoder.N & encoder.H;
            encoder.g_2.a(encoder.h, (encoder.b << 4) + pos, 0);
            encoder.b = g.a(encoder.b);
            final byte curByte = encoder.f.b(0 - encoder.x);
            encoder.s.a((int) encoder.N, encoder.c).a(encoder.g_2, curByte);
            encoder.c = curByte;
            encoder.x--;
            encoder.N++;
          }
          if (encoder.f.c() != 0) {
            // Thread.interrupted() clears the flag, and the loop then throws
            // InterruptedIOException.
            while (!Thread.interrupted()) {
              final int len = encoder.b((int) encoder.N);
              int posState = (int) encoder.N & encoder.H;
              int complexState = (encoder.b << 4) + posState;
              // A length of 1 with V == -1 codes a literal. When g.e(b) is false the literal is
              // coded against the byte d[0] + 1 positions back.
              if (len == 1 && encoder.V == -1) {
                encoder.g_2.a(encoder.h, complexState, 0);
                final byte curByte = encoder.f.b(0 - encoder.x);
                final i.c.a subCoder = encoder.s.a((int) encoder.N, encoder.c);
                if (!g.e(encoder.b)) {
                  final byte matchByte = encoder.f.b(0 - encoder.d[0] - 1 - encoder.x);
                  subCoder.a(encoder.g_2, matchByte, curByte);
                } else {
                  subCoder.a(encoder.g_2, curByte);
                }
                encoder.c = curByte;
                encoder.b = g.a(encoder.b);
              } else {
                encoder.g_2.a(encoder.h, complexState, 1);
                // V below 4 reuses d[V]. Larger V codes the new distance V - 4.
                if (encoder.V < 4) {
                  encoder.g_2.a(encoder.i, encoder.b, 1);
                  if (encoder.V == 0) {
                    encoder.g_2.a(encoder.j, encoder.b, 0);
                    if (len == 1) encoder.g_2.a(encoder.m_2, complexState, 0);
                    else encoder.g_2.a(encoder.m_2, complexState, 1);
                  } else {
                    encoder.g_2.a(encoder.j, encoder.b, 1);
                    if (encoder.V == 1) encoder.g_2.a(encoder.k, encoder.b, 0);
                    else {
                      encoder.g_2.a(encoder.k, encoder.b, 1);
                      encoder.g_2.a(encoder.l_2, encoder.b, encoder.V - 2);
                    }
                  }
                  if (len == 1) {
                    encoder.b = g.d(encoder.b);
                  } else {
                    encoder.r.a(encoder.g_2, len - 2, posState);
                    encoder.b = g.c(encoder.b);
                  }
                  final int distance = encoder.d[encoder.V];
                  if (encoder.V != 0) {
                    // The reused distance moves to the front and the ones ahead of it shift down:
                    // d = [a, b, c, e] with V = 2 becomes [c, a, b, e].
                    for (idx = encoder.V; idx > 0; idx--)
                      encoder.d[idx] = encoder.d[idx - 1];
                    encoder.d[0] = distance;
                  }
                } else {
                  encoder.g_2.a(encoder.i, encoder.b, 0);
                  encoder.b = g.b(encoder.b);
                  encoder.q.a(encoder.g_2, len - 2, posState);
                  final int distance = encoder.V - 4;
                  final int posSlot = i.a(distance);
                  final int lenToPosState = g.f(len);
                  encoder.n[lenToPosState].a(encoder.g_2, posSlot);
                  // posSlot 9 gives footerBits 3 and baseVal 24, so distance 30 sends 6. From slot
                  // 14 up, the high bits go direct and the low 4 bits go through p.
                  if (posSlot >= 4) {
                    final int footerBits = (posSlot >> 1) - 1;
                    final int baseVal = (2 | (posSlot & 1)) << footerBits;
                    final int posReduced = distance - baseVal;
                    if (posSlot < 14) {
                      k.a(encoder.o, baseVal - posSlot - 1, encoder.g_2, footerBits, posReduced);
                    } else {
                      encoder.g_2.a(posReduced >> 4, footerBits - 4);
                      encoder.p.b(encoder.g_2, posReduced & 15);
                      encoder.E++;
                    }
                  }
                  // A new distance pushes the others back, and the old d[3] is dropped.
                  for (idx = 3; idx > 0; idx--)
                    encoder.d[idx] = encoder.d[idx - 1];
                  encoder.d[0] = distance;
                  encoder.ab++;
                }
                encoder.c = encoder.f.b(len - 1 - encoder.x);
              }
              encoder.x -= len;
              encoder.N += len;
              // Table refresh, progress and the end checks run only when x is back to zero.
              if (encoder.x == 0) {
                // c() runs after 128 new distances and d() after 16 distances from slot 14 or
                // higher.
                if (encoder.ab >= 128) encoder.c();
                if (encoder.E >= 16) encoder.d();
                outProcessedArray[0] = encoder.N;
                outTotalArray[0] = encoder.g_2.d + encoder.g_2.f + 4;
                if (encoder.f.c() == 0) {
                  encoder.c((int) encoder.N);
                  continue encodeLoop;
                }
                // A pass yields after 4096 bytes. Y[0] set false keeps the outer loop going.
                if (encoder.N - startPos >= 4096) {
                  encoder.O = false;
                  finishedArray[0] = false;
                  continue encodeLoop;
                }
              }
            }
            throw new InterruptedIOException();
          } else {
            encoder.c((int) encoder.N);
          }
        }
      } while (!encoder.Y[0]);
    } finally {
      // Runs even when encoding fails or is interrupted. The flush below runs only on success.
      encoder.b();
    }
    buffered.flush();
    return null;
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
