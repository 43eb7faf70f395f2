/*
 * Creates threads named "Compressor" and registers an InterruptOnCancel hook with the reporter for
 * each one, so cancelling interrupts that thread; the threads are not started here.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

final class CompressorThreadFactory implements ThreadFactory {
  final B1ArchiverParams outer;

  CompressorThreadFactory(B1ArchiverParams outer) {
    this.outer = outer;
  }

  @Override public final Thread newThread(Runnable target) {
    Thread thread = new Thread(target, "Compressor");
    // Hand the reporter a callback that interrupts this thread
    outer.reporter.addCancelHook(new InterruptOnCancel(this, thread));
    return thread;
  }
}
