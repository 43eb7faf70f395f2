package unnamed;

import android.os.Build;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnmappableCharacterException;
import java.text.Collator;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Produces candidate byte encodings of text one at a time into encoded, trying charsets in order.
 */
public final class CharsetFallbackEncoder {
  /**
   * Combining diacritical marks, stripped to find a lookalike for an unmappable character.
   */
  private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

  /**
   * Encodings still to be handed out; the set keeps duplicates from being queued.
   */
  private final Queue<ByteBuffer> pendingBuffers = new LinkedList<ByteBuffer>();
  private final Set<ByteBuffer> seenBuffers = new HashSet<ByteBuffer>();

  private final char[] text;

  private final Queue<Charset> charsets;

  byte[] encoded;

  public CharsetFallbackEncoder(char[] text) {
    this.text = text;
    Set<Charset> charsets = new LinkedHashSet<Charset>();
    // UTF-8 first, then ISO-8859-1, then every other available charset
    charsets.add(Charsets.UTF_8);
    charsets.add(Charsets.ISO_8859_1);
    charsets.addAll(Charset.availableCharsets().values());
    this.charsets = Lists.newLinkedList(charsets);
    // At least one encoding must be available after construction.
    Preconditions.checkState(nextEncoding());
  }

  /**
   * Returns false once every charset is used and no candidate is left. Otherwise encoded holds the
   * next one.
   */
  public final boolean nextEncoding() {
    if (advance()) return true;
    for (;;) {
      if (charsets.isEmpty()) return false;
      boolean allowFallbacks = false;
      Charset charset = charsets.remove();
      // Decode-only charsets (some on a desktop JVM, e.g. ISO-2022-CN) have no encoder.
      if (!charset.canEncode()) continue;
      CharsetEncoder encoder = charset.newEncoder()
          .onMalformedInput(CodingErrorAction.REPLACE);
      // Starting capacity is the worst case. It grows further below if needed.
      ByteBuffer buffer = ByteBuffer.allocate(text.length * (int) encoder.maxBytesPerChar());
      for (int pos = 0; pos < text.length;) {
        // A valid surrogate pair is encoded as one unit. A lone high surrogate is encoded alone.
        int len = Character.isHighSurrogate(text[pos])
            ? pos + 1 < text.length && Character.isLowSurrogate(text[pos + 1]) ? 2 : 1
            : 1;
        try {
          ByteBuffer encoded = encoder.encode(CharBuffer.wrap(text, pos, len));
          if (buffer.remaining() < encoded.remaining()) {
            // Grows to the larger of double the capacity or just enough for this piece.
            int newSize = Math.max(buffer.capacity() * 2,
                buffer.capacity() + encoded.remaining());
            int limit = buffer.limit();
            buffer.limit(buffer.position()).rewind();
            ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
            newBuffer.put(buffer);
            buffer.limit(limit);
            buffer = newBuffer;
          }
          buffer.put(encoded);
        } catch (UnmappableCharacterException e) {
          // Use a single-byte lookalike if there is one, else the encoder's replacement
          Byte replacement = replacementFor(charset, new String(text, pos, len));
          if (replacement != null) {
            buffer.put(replacement);
            allowFallbacks = true;
          } else {
            buffer.put(encoder.replacement());
          }
        } catch (CharacterCodingException e) {
          throw new RuntimeException(e);
        }
        pos += len;
      }
      // Flipped before queuing because buffer equality and hashing compare only the remaining
      // bytes.
      buffer.flip();
      enqueue(buffer);

      // A lookalike was used, so also offer the charset's plain encoding
      if (allowFallbacks) {
        // The charset's plain encoding uses its default replacement wherever no lookalike exists.
        enqueue(charset.encode(CharBuffer.wrap(text)));
      }
      if (advance()) break;
    }
    return true;
  }

  private boolean advance() {
    if (pendingBuffers.isEmpty()) return false;
    // A duplicate is read, so the queued buffer keeps its bytes for the duplicate check.
    encoded = toBytes(pendingBuffers.remove().duplicate());
    return true;
  }

  /**
   * Identical byte sequences from different charsets are offered only once.
   */
  private void enqueue(ByteBuffer buffer) {
    if (seenBuffers.add(buffer)) {
      pendingBuffers.add(buffer);
    }
  }

  private static Byte replacementFor(Charset charset, String chars) {
    // Greek mu: use byte 0xB5 if the charset decodes it to a character that collates equal
    if (chars.equals("\u03bc")) {
      Collator collator = Collator.getInstance();
      // SECONDARY strength ignores tertiary differences such as case, but not accents.
      collator.setStrength(Collator.SECONDARY);
      if (collator.compare(chars, charset.decode(ByteBuffer.wrap(new byte[] {(byte) 0xb5})).toString()) == 0) {
        return (byte) 0xb5;
      }
    }

    // java.text.Normalizer exists only from Gingerbread on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return null;

    // Strip diacritics and use the result if it encodes to a single byte
    String stripped = DIACRITICS.matcher(Normalizer.normalize(chars, Normalizer.Form.NFD)).replaceAll("");
    // No diacritics were removed, so there is no lookalike.
    if (stripped.equals(chars)) {
      return null;
    }
    try {
      byte[] bytes = toBytes(charset.newEncoder().encode(CharBuffer.wrap(stripped)));
      // Only a single-byte result is used, for example "é" stripped to "e".
      return bytes.length == 1 ? bytes[0] : null;
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  private static byte[] toBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return bytes;
  }
}
