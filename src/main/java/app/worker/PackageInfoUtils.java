package app.worker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PackageInfoUtils {

    /**
     * Returns the package info of the given context's own package, without extra flags.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, Context context)
            throws PackageManager.NameNotFoundException {
        // PackageInfoFlags needs API 33 or later. Flags of 0 request no optional fields, and
        // NameNotFoundException propagates to the caller.
        return packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
    }
}
