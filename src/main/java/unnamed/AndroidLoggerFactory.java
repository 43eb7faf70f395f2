/*
 * Builds Logger instances that forward each level to the matching android.util.Log call, tagged
 * with the class's simple name.
 */
package unnamed;

import android.util.Log;

/**
 * Makes the app's Loggers, which write to android.util.Log under the class's simple name.
 */
public final class AndroidLoggerFactory {
  private AndroidLoggerFactory() {
  }

  public static Logger getLogger(Class<?> type) {
    // Only the simple name is used, so classes with the same name in different packages log under
    // the same tag.
    final String tag = type.getSimpleName();
    // The arguments are joined with single spaces, not formatted into the text: info("Read", 5)
    // logs "Read 5".
    return new Logger() {
      public void info(String msg) { Log.i(tag, msg); }
      public void info(String msg, Object arg1) { Log.i(tag, msg + " " + arg1); }
      public void info(String msg, Object arg1, Object arg2) { Log.i(tag, msg + " " + arg1 + " " + arg2); }
      public void info(String msg, Throwable t) { Log.i(tag, msg, t); }
      public void debug(String msg) { Log.d(tag, msg); }
      public void debug(String msg, Object arg1) { Log.d(tag, msg + " " + arg1); }
      public void debug(String msg, Object arg1, Object arg2) { Log.d(tag, msg + " " + arg1 + " " + arg2); }
      public void debug(String msg, Throwable t) { Log.d(tag, msg, t); }
      public void warn(String msg) { Log.w(tag, msg); }
      public void warn(String msg, Throwable t) { Log.w(tag, msg, t); }
      public void error(String msg) { Log.e(tag, msg); }
      public void error(String msg, Throwable t) { Log.e(tag, msg, t); }
    };
  }
}
