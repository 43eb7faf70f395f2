/*
 * Base for sessions that reach one kind of remote file location, holding the job thread, Android
 * context and server settings passed in at construction. Subclasses supply connection,
 * authentication, listing, transfer and file operations through the abstract methods. This class
 * turns a fetched list of remote files into an Android cursor for display. The listing cursor
 * reads the server type and sub type from the shared server settings, so those must be set before
 * a listing is built. Two static helpers trim remote names at the first NUL character.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.openintents.filemanager.network.NetworkFile;

/**
 * Subclasses of this class implement access to different
 * types of network locations. They are created by
 * {@link NetworkSessionFactory}.
 *
 */
public abstract class NetworkSession {

  public enum AccessMode {
    READ, WRITE,
  }

  protected JobThread job;

  protected Context context;

  /**
   * Server settings this session was built for; buildListingCursor copies its type and sub type
   * into every file row.
   */
  protected ServerSettings connectionInfo;

  protected boolean busy;

  public NetworkSession(JobThread job, Context context,
      ServerSettings server) {
    this.job = job;
    this.context = context;
    this.connectionInfo = server;
  }

  public final void setBusy(boolean busy) {
    this.busy = busy;
  }

  public final ServerSettings getConnectionInfo() {
    return connectionInfo;
  }

  public static String errorPrefix = "ConnectionSessionErrorOccured: ";

  public abstract Cursor query(Uri uri, String[] contentProviderProjection)
      throws IOException;

  public abstract String getAccountName(String accessToken) throws IOException;

  public abstract String getShareLink(String path) throws IOException;

  public abstract InputStream openInputStream(long from, Long to, String parentPath,
      String name) throws IOException;

  /**
   * Does nothing by default; subclasses that hold resources can override it.
   */
  public void release() throws IOException {}

  /**
   * Keeps the text before the first NUL character, or the whole string if it has none; for example
   * "data.bin" followed by a NUL and "xyz" becomes "data.bin". A null argument throws
   * NullPointerException.
   */
  public static String truncateAtNull(String string) {
    if (string.indexOf('\0') != -1) {
      return string.substring(0, string.indexOf('\0'));
    }
    return string;
  }

  /**
   * The local name of a remote path: its last segment cut at the first NUL.
   */
  public static String getLocalName(String path) {
    return truncateAtNull(ArchiveJobRunner.lastPathSegment(path));
  }

  public abstract boolean isAlive() throws IOException;

  /**
   * Builds a cursor over the files of a directory listing. If an error is given,
   * the cursor holds a single row carrying the error text.
   * 
   * @param requestedProjection
   *            a set of file properties to include, null or empty for all
   * @param currentPath
   *            the file names are relative to this path
   * @param parentPath
   *            is the parent of the current directory.
   * @param error
   *            a null value indicates success, if there was an error this is the error.
   * @return cursor with all files in the requested directory.
   * @throws IOException
   */
  protected final Cursor buildListingCursor(final List<NetworkFile> files,
      String[] requestedProjection, boolean hideParent,
      String currentPath, String parentPath, Exception error)
      throws IOException {
    // Row id counter starting at 1; it advances after the parent row and after each file row, so
    // ids run 1, 2, 3 with no gaps.
    int i = 1;
    final String listingError = "network_listing_error";
    final String displayName = "_display_name";
    final String mimeType = "mime_type";
    final String size = "_size";
    final String data = "_data";
    final String modTime = "date";
    final String isDir = "is_directory";
    final String path = "network_path";
    final String isParent = "is_parent";
    final String netType = "network_type";
    final String netSubType = "network_sub_type";
    final String isLink = "link";
    final String isShared = "is_shared";
    MimeTypeRegistry registry = new MimeTypeRegistry();
    String[] projection;
    // A null or empty request selects all fifteen known columns, including the error column.
    if (requestedProjection == null || requestedProjection.length == 0) {
      projection = new String[] { "_id", data, mimeType, displayName,
          size, modTime, "rights", isDir, path, isParent, netType,
          netSubType, isLink, isShared,
          listingError
      };
    } else {
      projection = requestedProjection;
    }

    // The file count is only an initial capacity hint; a parent row can still be added beyond it.
    MatrixCursor cursor = new MatrixCursor(projection, files.size());

    // On error the listing is a single row: _id is 1, the error column holds the stack trace text
    // from AppInfo.stackTraceOf, and every other column is null, so the files and the parent are
    // ignored.
    if (error != null) {
      // connection error -> no parent and the list is
      // considered empty
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String col : projection) {
        if (col.equals("_id")) {
          row.add(new Integer(i));
        } else if (col.equals(listingError)) {
          row.add(AppInfo.stackTraceOf(error));
        } else {
          row.add(null);
        }
      }
    } else {

      // The parent row is added only if it isn't hidden, parentPath is non-empty and it differs
      // from currentPath; for example currentPath "/a/b" with parentPath "/a" gives a parent row,
      // while "/a" with "/a" does not.
      if (!hideParent && !StringUtils.isEmpty(parentPath)
          && !currentPath.equals(parentPath)) {
        // first we need to add the parent...
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String col : projection) {
          if (col.equals("_id")) {
            // Fixed at 1 because this row is always first, matching the counter before its
            // increment.
            row.add(new Integer(1));
          } else if (col.equals(data)) {
            row.add(parentPath);
          } else if (col.equals(mimeType)) {
            row.add(registry.getMimeType(parentPath));
          } else if (col.equals(displayName)) {
            row.add(parentPath);
          } else if (col.equals(size)) {
            row.add(new Integer(0));
          } else if (col.equals(path)) {
            row.add(currentPath);
          } else if (col.equals(isDir)) {
            row.add(new Integer(0));
          } else if (col.equals(isParent)) {
            row.add(new Integer(0));
          } else if (col.equals(listingError)) {
            row.add(null);
          } else {
            row.add(null);
          }
        }
        i++;
      }
      // Each file becomes one row; any requested column this method doesn't recognize gets null.
      for (NetworkFile file : files) {

        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String col : projection) {
          if (col.equals("_id")) {
            row.add(new Integer(i));
          } else if (col.equals(data)) {
            row.add("");
          } else if (col.equals(mimeType)) {
            row.add(registry.getMimeType(file.name));
          } else if (col.equals(displayName)) {
            // Slashes would read as path separators, so a name "a/b" is shown as "a_b".
            row.add(file.name.replaceAll("/", "_"));
          } else if (col.equals(size)) {
            // A negative size is stored as null instead of a number.
            if (file.size >= 0L) {
              row.add(Long.valueOf(file.size));
            } else {
              row.add(null);
            }
          } else if (col.equals("rights")) {
            row.add(file.permissions);
          } else if (col.equals(modTime)) {
            row.add(Long.valueOf(file.lastModified));
          } else if (col.equals(isDir)) {
            row.add(new Integer(file.isFile ? 1 : 0));
          } else if (col.equals(path)) {
            // Built by plain concatenation, so currentPath "/docs" and name "x.txt" give
            // "/docs/x.txt"; a currentPath ending in a slash yields a double slash.
            row.add(currentPath + "/" + file.name);
          } else if (col.equals(isParent)) {
            row.add(new Integer(1));
          } else if (col.equals(netType)) {
            row.add(new Integer(connectionInfo.type));
          } else if (col.equals(netSubType)) {
            row.add(new Integer(connectionInfo.subType));
          } else if (col.equals(isLink)) {
            // Set to 1 only when the child count is exactly 1.
            row.add(new Integer(file.childCount == 1 ? 1 : 0));
          } else if (col.equals(isShared)) {
            row.add(new Integer(file.readOnly ? 1 : 0));
          } else if (col.equals(listingError)) {
            row.add(null);
          } else {
            row.add(null);
          }
        }
        i++;
      }
    }
    return cursor;
  }

  public abstract boolean connect() throws IOException;

  public abstract boolean logout() throws IOException;

  public abstract String makeFolder(String parentPath, String name)
      throws IOException;

  public abstract long getFileSize(String parentPath, String name)
      throws IOException;

  public abstract boolean isFile(String parentPath, String name)
      throws IOException;

  public abstract boolean authenticate(String password) throws IOException;

  public abstract boolean renameFile(String currentPath, String fileName,
      String newName) throws IOException;

  public abstract boolean exists(String parentPath,
      String name) throws IOException;

  public abstract boolean closeConnection() throws IOException;

  public abstract boolean copyFile(NetCopyTask task, JobThread job)
      throws IOException;

  public abstract boolean delete(NetDeleteTask task, JobThread job)
      throws IOException;

  public abstract boolean supportsRanges();

}
