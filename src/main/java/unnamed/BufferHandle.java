/*
 * Callers reserve before use; subclasses own the storage itself.
 */
package unnamed;

/** A buffer of at least the size last reserved. */
public abstract class BufferHandle {
  public abstract void reserve(int size);
}
