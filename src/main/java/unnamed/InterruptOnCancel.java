/*
 * Cancel hook that interrupts the stored thread; CompressorThreadFactory registers one for each
 * thread it creates.
 */
package unnamed;

final class InterruptOnCancel implements Runnable {
  final CompressorThreadFactory outer;

  final Thread thread;

  InterruptOnCancel(CompressorThreadFactory outer, Thread thread) {
    this.outer = outer;
    this.thread = thread;
  }

  @Override public final void run() {
    thread.interrupt();
  }
}
