/*
 * Serves two kinds of URI: the servers table, kept in a private SQLite database and open to query,
 * insert, update and delete, and a read-only listing URI whose numeric segment names a saved
 * server. For a listing, that id goes to ArchiveJobRunner to get the server's connection, and the
 * connection builds the cursor from the full URI, so the listing parameters travel in its query
 * string.
 */
package org.openintents.filemanager.network;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import unnamed.ArchiveJobRunner;

/**
 * The saved network servers (rows of _id, type, sub_type, name and the serialized settings), and
 * the listing of a server's folder: content://.../listing/{id}?network_path=...&parent_path=...
 * &multi_select=...&sort_by=...&sort_in_ascending_mode=...&show_hidden_files=..., answered by the
 * server's session.
 */
public final class NetworkProvider extends ContentProvider {

  public static final String AUTHORITY = "org.xzip.android.archiver.network";

  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/servers");

  public static final Uri LISTING_URI = Uri.parse("content://" + AUTHORITY + "/listing");

  private static final String TABLE = "servers";

  private static final int SERVERS = 1;
  private static final int SERVER = 2;
  private static final int LISTING = 3;

  /**
   * URIs outside these patterns yield NO_MATCH; each operation throws IllegalArgumentException for
   * any code it does not handle, including a listing URI passed to insert, update or delete.
   */
  private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    matcher.addURI(AUTHORITY, "servers", SERVERS);
    // '#' accepts only a numeric segment, so a non-numeric id never reaches the _id lookups.
    matcher.addURI(AUTHORITY, "servers/#", SERVER);
    matcher.addURI(AUTHORITY, "listing/#", LISTING);
  }

  private SQLiteOpenHelper helper;

  private static final class Helper extends SQLiteOpenHelper {
    Helper(Context context) {
      super(context, "network.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // AUTOINCREMENT keeps a deleted server's _id from being handed out again, so an old listing
      // URI does not come to name a newer server.
      db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
          + "sub_type INTEGER, name TEXT, settings TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
  }

  @Override
  public boolean onCreate() {
    helper = new Helper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    switch (matcher.match(uri)) {
    case SERVERS:
      return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
          null, sortOrder);
    case SERVER:
      // The id is bound as an argument in place of the caller's selection, which is ignored for
      // this URI.
      return helper.getReadableDatabase().query(TABLE, projection, "_id=?",
          new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
    case LISTING:
      try {
        // parseId reads the numeric last segment matched above, narrowed to int for connectionFor.
        return ArchiveJobRunner.connectionFor(getContext(), (int) ContentUris.parseId(uri))
            .query(uri, projection);
      } catch (IOException e) {
        Log.e("NetworkProvider", "Listing failed", e);
        // A failed connection is logged and answered with a null cursor, so callers must check for
        // null rather than catch an exception.
        return null;
      }
    default:
      throw new IllegalArgumentException(uri.toString());
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Rows can only be added through the collection URI; a per-server URI is rejected.
    if (matcher.match(uri) != SERVERS) {
      throw new IllegalArgumentException(uri.toString());
    }
    long id = helper.getWritableDatabase().insert(TABLE, null, values);
    // SQLiteDatabase.insert returns -1 on failure, which becomes a null result instead of a row
    // URI.
    return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    switch (matcher.match(uri)) {
    case SERVERS:
      return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    case SERVER:
      return helper.getWritableDatabase().update(TABLE, values, "_id=?",
          new String[] { uri.getLastPathSegment() });
    default:
      throw new IllegalArgumentException(uri.toString());
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    switch (matcher.match(uri)) {
    case SERVERS:
      return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    case SERVER:
      return helper.getWritableDatabase().delete(TABLE, "_id=?",
          new String[] { uri.getLastPathSegment() });
    default:
      throw new IllegalArgumentException(uri.toString());
    }
  }
}
