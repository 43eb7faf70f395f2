/*
 * Rejects ads of type 2 whose package name the package manager can find, and accepts every other
 * ad, including type 2 ads with no package name.
 */
package unnamed;

import android.content.pm.PackageManager;

import com.flurry.android.FlurryAdModule;

public final class InstalledAppFilter implements AdFilter {

    /**
     * The ad must not be null; in AdFilterChain, ValidAdFilter runs first and rejects null ads.
     */
    @Override
    public final boolean accept (Ad ad) {
        // Ads of type 2 are dropped when their app is already installed
        if (2 == ad.getType()) {
            boolean appInstalled = false;
            String packageName = ad.getPackageName();
            if (packageName != null) {
                PackageManager packageManager = FlurryAdModule.getInstance().getApplicationContext().getPackageManager();
                try {
                    // A successful lookup counts as installed; NameNotFoundException counts as not
                    // installed.
                    packageManager.getPackageInfo(packageName, 0);
                    appInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                    appInstalled = false;
                }
            }

            if (appInstalled) {
                AdSdk.getInstance();
            } else {
                AdSdk.getInstance();
            }
            return !appInstalled;
        }
        return true;
    }

}
