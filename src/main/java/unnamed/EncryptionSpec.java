/*
 * BlockSink reads the password and iterations once, at construction, to derive the key for every
 * volume.
 */
package unnamed;

/** Encryption scheme ("AES"), password and key derivation iterations. */
public abstract class EncryptionSpec {
  public final String scheme;

  public EncryptionSpec(String scheme) {
    this.scheme = scheme;
  }

  public abstract char[] getPassword();

  public abstract int getIterations();
}
