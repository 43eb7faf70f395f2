/*
 * Creates a named child object inside a folder, with the subclass's createChild deciding whether
 * it is a file or a folder, and retries with altered names when the file system rejects the
 * requested one. The constructor first makes sure the parent folder exists and creates missing
 * ancestors through FolderChildCreator. resolveChild tries the resolver's name, then a
 * length-limited form. Only for name-related errors does it go on to forms with reserved
 * characters and then surrogate characters replaced. It returns the File that was actually
 * created, and a final failure is rethrown with the folder's permissions and mount point added.
 */
package unnamed;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class ChildCreator {

  /**
   * Null when the constructor got a null parent; otherwise an existing folder, whose name may
   * differ from the parent given if creating it needed a fallback name.
   */
  protected final File folder;

  /**
   * Word used in the error message, such as "file" or "subfolder".
   */
  private final String kind;

  private static final char[] INVALID_NAME_CHARS = new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

  protected ChildCreator(File parent, String kind) throws IOException {
    // A missing parent is created recursively: createFolders builds a FolderChildCreator for its
    // own parent, whose constructor does the same, until an existing directory or the root is
    // reached.
    this.folder = (parent == null || parent.isDirectory()) ? parent :
        FolderChildCreator.createFolders(parent, PlainNameResolver.INSTANCE);
    this.kind = kind;
  }

  protected final File resolveChild(String name, OutputNameResolver nameResolver) throws IOException {
    String outputName = null;
    try {
      String cleanName = name.replace('\0', '_');
      // Below API 9 every surrogate is replaced up front rather than as a late fallback.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        cleanName = replaceSurrogates(cleanName);
      }
      // From API 18 the resolved name is tried untouched first; any IOException here, recoverable
      // or not, just leads on to the length-limited attempt below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        try {
          outputName = nameResolver.resolveName(folder, cleanName);
          createChild(outputName);
          return new File(folder, outputName);
        } catch (IOException ignored) {
          // Fall back to a name shortened to the length limit
        }
      }
      try {
        outputName = fitNameToLimit(cleanName, nameResolver);
        createChild(outputName);
      } catch (IOException ex) {
        // Only errors whose message points at the name are retried with another name; others go to
        // the wrapping catch below.
        if (!isRecoverableError(ex)) {
          throw ex;
        }
        String sanitized = sanitizeName(cleanName);
        // Null means sanitizing changed nothing, so surrogate replacement is the only variant
        // left; if it changes nothing either, the first error is rethrown.
        if (sanitized == null) {
          String replaced = replaceSurrogates(cleanName);
          if (replaced.equals(cleanName)) {
            throw ex;
          }
          outputName = fitNameToLimit(replaced, nameResolver);
          createChild(outputName);
        }
        else {
          try {
            outputName = fitNameToLimit(sanitized, nameResolver);
            createChild(outputName);
          } catch (IOException ex2) {
            if (!isRecoverableError(ex2)) {
              throw ex2;
            }
            String replaced = replaceSurrogates(sanitized);
            if (replaced.equals(sanitized)) {
              throw ex2;
            }
            outputName = fitNameToLimit(replaced, nameResolver);
            createChild(outputName);
          }
        }
      }
      return new File(folder, outputName);
    }
    catch (IOException ex) {
      // outputName holds the last name tried, because each assignment comes before its createChild
      // call.
      String message = ex.getMessage();
      StringBuilder builder = new StringBuilder();
      if (message != null) {
        builder.append(message);
      }
      builder.append(" Cannot create ");
      builder.append(kind);
      builder.append(" ");
      builder.append(outputName);
      builder.append(" in folder (mode: ");
      builder.append(FileUtils.getPermissionString(folder));
      builder.append("): ");
      builder.append(folder);
      builder.append(FileUtils.getMountInfo(folder));
      throw (IOException)new IOException(builder.toString()).initCause(ex);
    }
  }

  /**
   * Each high surrogate becomes '_' and a low surrogate directly after it is deleted, so a valid
   * pair shrinks to one '_'; a lone low surrogate also becomes '_'. "a" + pair + "b" gives "a_b".
   */
  private static String replaceSurrogates(String name) {
    StringBuilder builder = new StringBuilder(name);
    for (int i = 0; i < builder.length(); ++i) {
      char c = builder.charAt(i);
      if (Character.isHighSurrogate(c)) {
        builder.setCharAt(i, '_');
        if (i + 1 < builder.length() && Character.isLowSurrogate(builder.charAt(i + 1))) {
          builder.deleteCharAt(i + 1);
        }
      }
      else if (Character.isLowSurrogate(c)) {
        builder.setCharAt(i, '_');
      }
    }
    return builder.toString();
  }

  /**
   * Returns the resolved name as is when it fits; otherwise it returns the longest resolved
   * candidate of prefix + "..." + suffix that still fits.
   */
  private String fitNameToLimit(String name, OutputNameResolver nameResolver) {
    String resolvedName = nameResolver.resolveName(folder, name);
    if (!isNameTooLong(resolvedName)) {
      return resolvedName;
    }

    // Determine how much characters need to be cut from the middle of the name
    String blindName = "...";
    String validName = null;
    String candidate;
    String blindResolved;
    // i advances and j retreats one char per step, or two for a surrogate pair so pairs stay
    // whole, so each candidate is longer than the last and the first one that is too long ends the
    // search. A 300-char ASCII name with the plain resolver keeps 125 chars at each end: 253 chars
    // plus the 2-byte length prefix is 255 bytes, and the next step would give 257.
    for (int i = 0, j = name.length(); i < j; ) {
      i += Character.isHighSurrogate(name.charAt(i)) ? 2 : 1;
      if (i < j) {
        j -= Character.isLowSurrogate(name.charAt(j - 1)) ? 2 : 1;
      }
      // Shorten the name by blindly cutting from the middle
      candidate = name.substring(0, i) + "..." + name.substring(j);
      // Resolve name before checking its length
      blindResolved = nameResolver.resolveName(folder, candidate);
      if (isNameTooLong(blindResolved)) {
        break;
      }
      // Successfully shortened
      blindName = candidate;
      validName = blindResolved;
    }
    if (validName != null) {
      return validName;
    }
    // Even the shortest candidate was too long; fall back to the bare ellipsis
    return nameResolver.resolveName(folder, blindName);
  }

  /**
   * Replaces control characters and \ / : * ? " < > | with '_' and drops trailing spaces and dots:
   * "a:b. " gives "a_b", " ..." gives "_", and an unchanged name gives null.
   */
  private static String sanitizeName(String name) throws IOException {
    char[] chars = name.toCharArray();
    int resultLength = chars.length;
    boolean changed = false;
    for (int i = 0; i < resultLength; ++i) {
      char c = chars[i];
      // Control characters and reserved characters are invalid
      boolean isInvalidChar = c < ' ';
      for (int j = 0; !isInvalidChar && j < INVALID_NAME_CHARS.length; ++j) {
        isInvalidChar = c == INVALID_NAME_CHARS[j];
      }
      if (isInvalidChar) {
        chars[i] = '_';
        changed = true;
      }
    }
    while (resultLength > 0 && (chars[resultLength - 1] == ' ' || chars[resultLength - 1] == '.')) {
      --resultLength;
      changed = true;
    }
    if (changed) {
      if (resultLength == 0) {
        return "_";  // Replace empty sanitized names
      }
      return new String(chars, 0, resultLength);
    }
    return null;
  }

  /**
   * Measures writeUTF's modified UTF-8 plus its 2-byte length prefix, so the limit is 253 encoded
   * bytes: 253 ASCII chars fit and 254 do not. In this encoding a supplementary character counts 6
   * bytes. Above 65535 encoded bytes writeUTF throws, which surfaces here as RuntimeException.
   */
  private static boolean isNameTooLong(String name) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      new DataOutputStream(stream).writeUTF(name);
      return stream.size() > 255;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decided by message text only; a null message counts as empty and is not recoverable.
   */
  private static boolean isRecoverableError(IOException ex) {
    String message = StringUtils.nullToEmpty(ex.getMessage());
    return message.contains("Invalid argument")
        || message.contains("No such file or directory")
        || message.startsWith("Cannot create:");
  }

  /**
   * resolveChild may call this several times with different names and treats a return without
   * exception as success.
   */
  protected abstract void createChild(String name) throws IOException;
}
