/*
 * An unchecked exception that wraps one cause and keeps an extra list of throwables. Both
 * printStackTrace overloads print those throwables' stack traces after its own.
 */
package unnamed;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultiException extends RuntimeException {

  /**
   * Public and mutable, so callers may add throwables after construction; both printStackTrace
   * overrides read it.
   */
  public final List<Throwable> suppressed = new ArrayList<>();

  public MultiException(String message) {
    super(message);
  }

  public MultiException(String message, Throwable cause) {
    super(message, cause);
  }

  public MultiException(Throwable cause) {
    super(cause);
  }

  public MultiException(Throwable throwable, Throwable... suppressed) {
    super(throwable);
    Collections.addAll(this.suppressed, suppressed);
  }

  @Override
  public final void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    for (Throwable throwable : suppressed) {
      throwable.printStackTrace(s);
    }
  }

  @Override
  public final void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    for (Throwable throwable : suppressed) {
      throwable.printStackTrace(s);
    }
  }
}
