/*
 * Fills a Menu's alternative group with one item per activity that the PackageManager resolves for
 * a given intent. The constructor stores the context and menu; addActivityItems clears that group,
 * then adds an item for each resolved activity, carrying its label, icon and an intent pinned to
 * that activity.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;

import java.util.List;

/**
 * Intent menu builder.
 */
public final class IntentMenuBuilder {

    Context context;
    Menu menu;

    public IntentMenuBuilder(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    public final int addActivityItems(ComponentName caller, Intent specifics) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> options =
                pm.queryIntentActivityOptions(
                        caller,
                        null,
                        specifics,
                        0);

        // A null result from the query is treated as no matches, so the loop adds nothing.
        final int n = options != null ? options.size() : 0;

        // The group is cleared before adding, even when nothing matched, so repeated calls replace
        // earlier items rather than stacking duplicates.
        menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        for (int i = 0; i < n; i++) {
            final Intent intent;
            // Options with a negative specificIndex get a copy of specifics as their base intent.
            if (options.get(i).specificIndex < 0) {
                intent = specifics;
            } else {
                intent = null;
            }
            final Intent itemIntent = new Intent(intent);
            final String packageName = options.get(i).activityInfo.applicationInfo.packageName;
            final String name = options.get(i).activityInfo.name;
            // Pinning the copy to the resolved package and class makes selecting the item launch
            // that exact activity.
            itemIntent.setComponent(new ComponentName(packageName, name));
            menu.add(Menu.CATEGORY_ALTERNATIVE, 0, 0, options.get(i).loadLabel(pm))
                    .setIcon(options.get(i).loadIcon(pm))
                    .setIntent(itemIntent);
        }

        // The count of resolved options, which equals the number of items added.
        return n;
    }

}
