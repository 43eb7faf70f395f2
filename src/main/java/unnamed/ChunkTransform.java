/*
 * deriveKey runs once per password and salt; forVolume then wraps those derived bytes with one
 * volume number, so key streams differ between volumes. apply builds the counter blocks covering a
 * range, encrypts them with the first 32 derived bytes as the AES key and XORs the result in, so
 * the same call both encrypts and decrypts.
 */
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
    // Bytes 32 to 47 of the PBKDF2 output, kept apart from the AES key.
    this.check = Arrays.copyOfRange(keyAndCheck, KEY_SIZE, KEY_SIZE + CHECK_SIZE);
    this.volume = volume;
    try {
      // Only whole single blocks are encrypted, to build counter-mode key stream by hand.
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
      // Asks for 384 bits: 32 key bytes followed by 16 check bytes.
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
    // One Cipher serves all calls, hence the method is synchronized. Example: position 20, length
    // 30 gives skip 4 and blocks 3 with counters 1 to 3, and key stream bytes 4 to 33 are used.
    int skip = (int) (position & 15);
    int blocks = (skip + length + 15) / 16;
    byte[] stream = new byte[blocks * 16];
    long block = position >>> 4;
    for (int b = 0; b < blocks; b++, block++) {
      // Each 16-byte counter holds the volume number big-endian in bytes 0-7 and the block index
      // in bytes 8-15.
      for (int i = 0; i < 8; i++) {
        stream[16 * b + 7 - i] = (byte) (volume >>> (8 * i));
        stream[16 * b + 15 - i] = (byte) (block >>> (8 * i));
      }
    }
    try {
      // In place: the counter blocks become the key stream.
      cipher.doFinal(stream, 0, stream.length, stream, 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    for (int i = 0; i < length; i++) bytes[offset + i] ^= stream[skip + i];
  }
}
