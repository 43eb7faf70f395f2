/*
 * Inflates the settings screen from R.xml.preferences and gives static readers for the two sort
 * settings it keeps in the default shared preferences.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.xzip.android.archiver.R;

/**
 * The settings screen; its sort settings order the file and archive lists.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys declared in that resource must be "sort_by" and "sort_in_ascending_mode", or
        // the readers below only ever return their defaults.
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * The sort key: "sort_by_name", "sort_by_size" or "sort_by_last_modif".
     */
    public static String getSortBy(Context context) {
        // When the key has never been set, lists fall back to name order.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString("sort_by", "sort_by_name");
    }

    /**
     * Whether to sort in ascending order.
     */
    public static boolean isSortAscending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("sort_in_ascending_mode", true);
    }
}
