/*
 * Holds the app_updates preferences and reports which installer the app came from.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public final class UpdateStore {
    public static final Mutex helper = MutexKt.Mutex(false);
    public final Context context;
    public final SharedPreferences prefs;

    public UpdateStore(AppCompatActivity host) {
        context = host.getApplicationContext();
        // Mode 0 is MODE_PRIVATE.
        prefs = context.getSharedPreferences("app_updates", 0);
    }

    /**
     * Uses getInstallSourceInfo on API 30 and up and getInstallerPackageName below that. A null
     * installer, an unknown package or any other exception gives false.
     */
    public final boolean isInstalledFromVkStore() {
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= 30) {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                InstallSourceInfo source = pm.getInstallSourceInfo(packageName);
                installer = source.getInstallingPackageName();
            } else {
                PackageManager pm2 = context.getPackageManager();
                String packageName2 = context.getPackageName();
                installer = pm2.getInstallerPackageName(packageName2);
            }
            // Compares against one fixed store package name; a null installer simply fails the
            // comparison.
            return Intrinsics.areEqual(installer, "ru.vk.store");
        } catch (Exception unused) {
            return false;
        }
    }

    public final void recordShown(AppRelease release) {
        // Stores the release's versionCode and the wall-clock time in milliseconds. apply updates
        // the in-memory preferences at once and writes to disk later.
        prefs.edit().putLong("last_shown_code", release.versionCode).putLong("last_shown", System.currentTimeMillis()).apply();
    }

}
