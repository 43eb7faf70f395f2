/*
 * Encryption settings taking the password from the archiver params, with a fixed iteration count
 * of 10000.
 */
package unnamed;

final class PasswordSpec extends EncryptionSpec {
  final B1ArchiverParams outer;

  PasswordSpec(B1ArchiverParams outer, String scheme) {
    super(scheme);
    this.outer = outer;
  }

  @Override public final char[] getPassword() {
    return outer.password.toCharArray();
  }

  @Override public final int getIterations() {
    return 10000;
  }
}
