/*
 * Loads and saves ServerSettings rows through the NetworkProvider content URI. Each row keeps the
 * whole object serialized in a "settings" column next to the _id, type, sub_type and name columns.
 * On load those columns overwrite the deserialized values, so they take precedence.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.openintents.filemanager.network.NetworkProvider;

/**
 * Provides access to saved settings
 */
public final class SettingsProvider {

    /**
     * Restores settings
     *
     * @param context Context
     * @param id ID
     * @return ServerSettings
     */
    public static ServerSettings load(Context context, int id) {
        ServerSettings serverSettings = null;
        // The row is selected by concatenating the integer id into the selection. A missing row or
        // a null cursor makes the method return null.
        final Cursor query = context.getContentResolver().query(NetworkProvider.CONTENT_URI, null, "_id=" + id, null, null);
        if (query != null && query.moveToFirst()) {
            final String settings = query.getString(query.getColumnIndex("settings"));
            serverSettings = new ObjectSerializer().deserialize(settings, ServerSettings.class);
            // Column values replace any copies inside the serialized text, keeping the object
            // consistent with the row.
            serverSettings.id = query.getInt(query.getColumnIndex("_id"));
            serverSettings.type = query.getInt(query.getColumnIndex("type"));
            serverSettings.subType = query.getInt(query.getColumnIndex("sub_type"));
            serverSettings.name = query.getString(query.getColumnIndex("name"));
        }
        // The cursor is closed after the values have been read, whether or not a row was found.
        if (query != null) query.close();
        return serverSettings;
    }

    /**
     * Stores settings
     *
     * @param context Context
     * @param serverSettings ServerSettings
     * @return True if success
     */
    public static boolean save(Context context, ServerSettings serverSettings) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("type", Integer.valueOf(serverSettings.type));
        contentValues.put("sub_type", Integer.valueOf(serverSettings.subType));
        contentValues.put("name", serverSettings.name);
        contentValues.put("settings", new ObjectSerializer().serialize(serverSettings));
        // Only updates an existing row with the same _id and never inserts. It returns false when
        // no row matched, for example for settings that were never inserted.
        return context.getContentResolver().update(NetworkProvider.CONTENT_URI, contentValues, "_id=" + serverSettings.id, null) > 0;
    }
}
