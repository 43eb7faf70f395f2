/*
 * Supplies the first volume's name and tests whether another volume name exists.
 */
package unnamed;

/** Name of the first volume given, and a test whether a volume file of another name exists. */
public abstract class NameMatcher {
  public abstract String getName();

  public abstract boolean matches(String name);
}
