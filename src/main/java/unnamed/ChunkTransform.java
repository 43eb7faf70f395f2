package unnamed;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of a volume by offset: AES-256 in counter mode, the counter block being the volume
 * number and the offset / 16. The key and a password check value come from the password by
 * PBKDF2 (HMAC-SHA1) over a random salt.
 */
final class ChunkTransform {
  static final int SALT_SIZE = 16, KEY_SIZE = 32, CHECK_SIZE = 16;

  final byte[] salt;
  final int iterations;
  final byte[] check;
  private final long volume;
  private final Cipher cipher;

  private ChunkTransform(byte[] salt, int iterations, byte[] keyAndCheck, long volume) {
    this.salt = salt;
    this.iterations = iterations;
    this.check = Arrays.copyOfRange(keyAndCheck, KEY_SIZE, KEY_SIZE + CHECK_SIZE);
    this.volume = volume;
    try {
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndCheck, 0, KEY_SIZE, "AES"));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] newSalt() {
    byte[] salt = new byte[SALT_SIZE];
    new SecureRandom().nextBytes(salt);
    return salt;
  }

  /** Key followed by the check value. */
  static byte[] deriveKey(char[] password, byte[] salt, int iterations) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 8 * (KEY_SIZE + CHECK_SIZE));
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static ChunkTransform forVolume(byte[] salt, int iterations, byte[] keyAndCheck, long volume) {
    return new ChunkTransform(salt, iterations, keyAndCheck, volume);
  }

  /** Encrypts or decrypts length bytes that sit at position in the volume. */
  synchronized void apply(byte[] bytes, int offset, int length, long position) {
    byte[] counter = new byte[16];
    byte[] stream = new byte[16];
    for (int i = 0; i < 8; i++) counter[7 - i] = (byte) (volume >>> (8 * i));
    int skip = (int) (position & 15);
    long block = position >>> 4;
    while (length > 0) {
      for (int i = 0; i < 8; i++) counter[15 - i] = (byte) (block >>> (8 * i));
      try {
        cipher.doFinal(counter, 0, 16, stream, 0);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
      int n = Math.min(16 - skip, length);
      for (int i = 0; i < n; i++) bytes[offset + i] ^= stream[skip + i];
      offset += n;
      length -= n;
      skip = 0;
      block++;
    }
  }
}
