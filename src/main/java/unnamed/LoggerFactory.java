package unnamed;

/**
 * Logger factory to supply slf4j-like loggers.
 */
public interface LoggerFactory {

    /**
     * Returns a logger for the given class name.
     */
    Logger getLogger(String className);

}
