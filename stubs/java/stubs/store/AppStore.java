package stubs.store;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the app store where updates are published (not rebuilt here): it answers the
 * installed version code of a package, unless a test has published another one.
 */
public class AppStore {

    private static Integer publishedVersionCode;

    /**
     * Only a test's own call sets this; null goes back to the installed version.
     */
    public static void publish(Integer versionCode) {
        publishedVersionCode = versionCode;
    }

    public static int getLatestVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
        if (publishedVersionCode != null) {
            return publishedVersionCode;
        }
        return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }
}
