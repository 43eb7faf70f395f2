package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.common.base.MoreObjects;

/**
 * Archive stream that switches between compressed and stored blocks.
 */
public final class CompressingOutputStream extends OutputStream {
  /**
   * Holds at most one open LzmaEncoderTask. While encoder is non-null the sink is marked
   * compressed.
   */
  public final BlockSink sink;

  final CodecInfo codecInfo;
  private final ExecutorService executor;
  public LzmaEncoderTask encoder;
  private final int indexSize, offsetSize, innerSize;
  private final ArchiveParams settings;

  public CompressingOutputStream(ArchiveParams settings) {
    this.settings = settings;
    codecInfo = CodecInfo.from(settings.getCompressionFilter());
    sink = new BlockSink(settings, codecInfo == null ? null : codecInfo.filter.scheme);
    executor = codecInfo != null ? settings.getExecutor() : null;
    // Unlimited maxSize uses the encoded size of 1. Otherwise the encoded size of
    // Integer.MAX_VALUE is used.
    indexSize = LongCodec.encodedSize(settings.getMaxSize() == Long.MAX_VALUE ? 1L : Integer.MAX_VALUE);
    offsetSize = LongCodec.encodedSize(settings.getMaxSize());
    // Without a codec the limit comes from 0xFFFFF.
    innerSize = LongCodec.encodedSize(codecInfo == null ? 0xFFFFF : codecInfo.blockLimit);
  }

  public PositionPlaceholder newPositionPlaceholder() {
    return new PositionPlaceholder(indexSize, offsetSize, innerSize);
  }

  /**
   * Finishes the encoder and marks the current stream position.
   */
  public BlockPosition markPosition() throws IOException {
    finishEncoder();
    BlockSink sink = this.sink;
    sink.finishPending();
    // The position is marked only once. Later calls return the current position unmarked.
    if (sink.markedPosition != null) {
      return sink.position();
    }
    sink.markedPosition = sink.position();
    if (sink.marker != null) {
      sink.marker.mark(sink.markedPosition);
      sink.space = sink.availableSpace();
      // With no space left the mark is cleared and placed again at the current position.
      if (sink.space <= 0L) {
        sink.marker.mark((BlockPosition) null);
        sink.markedPosition = sink.position();
        sink.marker.mark(sink.markedPosition);
      }
    }
    return sink.markedPosition;
  }

  /**
   * Prepares for writing a new block of data.
   * When compression is enabled, uses dictionary compression,
   * otherwise block is stored as is.
   */
  public void beginBlock(boolean compress) throws IOException {
    if (compress && codecInfo != null) {
      // The encoder restarts once it has taken blockLimit uncompressed bytes, so no compressed
      // block grows past that.
      if (encoder != null && encoder.bytesWritten >= codecInfo.blockLimit) {
        finishEncoder();
      }
      if (encoder == null && codecInfo != null) {
        sink.setCompressed(true);
        encoder = new LzmaEncoderTask(codecInfo, sink, executor);
      }
    } else {
      finishEncoder();
    }
  }

  @Override
  public void write(int b) throws IOException {
    getWriter().write(b);
  }

  @Override
  public void write(byte bytes[], int offset, int length) throws IOException {
    getWriter().write(bytes, offset, length);
  }

  public void writeChunk(Chunk seg) throws IOException {
    getWriter().writeChunk(seg);
  }

  /**
   * Finishes the encoder and ends the current archive block.
   */
  public void flushAll() throws IOException {
    finishEncoder();
    sink.endBlock();
  }

  @Override
  public void close() throws IOException {
    finishEncoder();
    sink.close();
    shutdownExecutor();
  }

  /**
   * After a failure: the encoder is dropped and its thread interrupted and awaited, so it creates
   * no file after the caller's cleanup.
   */
  public void abort() {
    encoder = null;
    if (executor != null) {
      executor.shutdownNow();
      try {
        executor.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void shutdownExecutor() {
    if (executor != null) {
      executor.shutdown();
    }
  }

  /**
   * Chooses between compressing and store writer
   * @return data writer
   */
  PositionedStream getWriter() {
    return MoreObjects.firstNonNull(encoder, sink);
  }

  private void finishEncoder() throws IOException {
    if (encoder == null) return;
    // Closing waits for the encoder, so the sink is switched back only after all compressed output
    // is written.
    encoder.close();
    sink.setCompressed(false);
    encoder = null;
  }
}
