/*
 * Declares an slf4j-style logging contract: info, debug, warn and error each take a message or a
 * message plus Throwable; info and debug also take one or two arguments.
 */
package unnamed;

/**
 * Logger to supply slf4j-like logging.
 */
public interface Logger {

    void info(String msg);

    void info(String msg, Object arg1);

    void info(String msg, Object arg1, Object arg2);

    void info(String msg, Throwable t);

    void debug(String msg);

    void debug(String msg, Object arg1);

    void debug(String msg, Object arg1, Object arg2);

    void debug(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

}
