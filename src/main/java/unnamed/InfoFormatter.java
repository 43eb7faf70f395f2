/*
 * Joins the formatted size and date with ", " only when both are present. A size alone gives just
 * the size, and neither gives an empty string.
 */
package unnamed;

import android.content.Context;

/**
 * The info line of a list item: size and date, each left out when unknown.
 */
public final class InfoFormatter {
    private InfoFormatter() {
    }

    public static String formatInfo(Context context, Long size, Long date) {
        StringBuilder info = new StringBuilder();
        if (size != null) {
            info.append(FileUtils.formatSize(context, size));
        }
        if (date != null) {
            if (info.length() > 0) info.append(", ");
            info.append(FileUtils.formatDate(context, date));
        }
        return info.toString();
    }
}
