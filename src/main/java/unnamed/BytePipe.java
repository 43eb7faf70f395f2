/*
 * Couples a writer thread and a reader thread through a 64 KiB ring buffer guarded by the pipe's
 * monitor. Writers wait while the ring is full and readers while it is empty; every change calls
 * notifyAll so the other side wakes. Closing the output lets the reader drain what is left and
 * then see -1; closing the input makes further reads and writes fail.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A blocking pipe between two threads. Waiting on either side ends with InterruptedIOException
 * when the thread is interrupted; both sides fail once the input side is closed.
 */
final class BytePipe {
  private final byte[] buffer = new byte[65536];
  private int start, count;
  private boolean outputClosed, inputClosed;

  final InputStream input = new InputStream() {
    @Override public int read() throws IOException {
      // Goes through the bulk read and masks to 0-255, so a data byte is never mistaken for -1.
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] bytes, int offset, int length) throws IOException {
      synchronized (BytePipe.this) {
        if (inputClosed) throw new IOException("Pipe closed");
        while (count == 0) {
          if (outputClosed) return -1;
          await();
        }
        // Copies only up to the array's end, so a wrapped ring takes two reads: start 65530 with
        // count 10 returns 6 bytes, then 4 from index 0.
        int n = Math.min(length, Math.min(count, buffer.length - start));
        System.arraycopy(buffer, start, bytes, offset, n);
        start = (start + n) % buffer.length;
        count -= n;
        BytePipe.this.notifyAll();
        return n;
      }
    }

    @Override public void close() {
      synchronized (BytePipe.this) {
        inputClosed = true;
        BytePipe.this.notifyAll();
      }
    }
  };

  final OutputStream output = new OutputStream() {
    @Override public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
    }

    @Override public void write(byte[] bytes, int offset, int length) throws IOException {
      synchronized (BytePipe.this) {
        while (length > 0) {
          // Checked on every pass, so a writer waiting on a full ring fails once the reader
          // closes.
          if (inputClosed) throw new IOException("Pipe closed");
          if (outputClosed) throw new IOException("Stream closed");
          if (count == buffer.length) {
            await();
            continue;
          }
          int end = (start + count) % buffer.length;
          // Limited by the free space and by the run up to the array's end: start 100 with count
          // 65000 gives end 65100, so 436 bytes go there and the next pass puts up to 100 more at
          // index 0.
          int n = Math.min(length, Math.min(buffer.length - count, buffer.length - end));
          System.arraycopy(bytes, offset, buffer, end, n);
          count += n;
          offset += n;
          length -= n;
          BytePipe.this.notifyAll();
        }
      }
    }

    @Override public void close() {
      synchronized (BytePipe.this) {
        outputClosed = true;
        BytePipe.this.notifyAll();
      }
    }
  };

  private void await() throws InterruptedIOException {
    try {
      wait();
    } catch (InterruptedException e) {
      // The interrupt flag is set again before throwing, so callers still see the thread as
      // interrupted.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException();
    }
  }
}
