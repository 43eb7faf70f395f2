/*
 * Gathers app and device identity for error reports, and maps string resources between ids and
 * names. buildReport and stackTraceOf both print into an in-memory StringWriter. getAppVersion
 * depends on getPackageInfo, which never throws and returns a placeholder instead.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppInfo {

    private static final Logger logger = AndroidLoggerFactory.getLogger(AppInfo.class);

    /**
     * Writes four key=value lines (app version, SDK level, release, model). A blank line and head
     * follow only when head is non-empty, and a blank line and the stack trace follow only when t
     * is non-null.
     */
    public static String buildReport(String head, Throwable t, String versionInfo) {
        StringWriter output = new StringWriter();
        PrintWriter out = new PrintWriter(output);

        out.println("APP_VERSION=" + versionInfo);
        out.println("SDK_INT=" + Build.VERSION.SDK_INT);
        out.println("RELEASE=" + Build.VERSION.RELEASE);
        out.println("MODEL=" + Build.MODEL);

        if (!StringUtils.isNullOrEmpty(head)) {
            out.println();
            out.println(head);
        }
        if (t != null) {
            out.println();
            t.printStackTrace(out);
        }

        return output.toString();
    }

    /**
     * Returns an empty string for a null throwable.
     */
    public static String stackTraceOf(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        if (t != null) {
            t.printStackTrace(out);
        }
        return writer.toString();
    }

    /**
     * With the fallback PackageInfo, packageName is null and versionCode is 0, so the result reads
     * "null unknown (0)".
     */
    public static String getAppVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo.packageName + " " + packageInfo.versionName + " ("
                + packageInfo.versionCode + ")";
    }

    /**
     * Any lookup failure is logged and answered with a blank PackageInfo whose only set field is
     * versionName.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            logger.warn("Cannot detect own version", e);
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.versionName = "unknown";
            return packageInfo;
        }
    }

    public static String getResourceName(Context context, int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    public static int getStringResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

}
