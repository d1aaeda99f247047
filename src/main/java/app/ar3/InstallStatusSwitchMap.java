/*
 * Maps each ArCoreApk.InstallStatus ordinal to a switch case number: INSTALL_REQUESTED to 1,
 * INSTALLED to 2 and every other status to 0. A constant absent at runtime raises
 * NoSuchFieldError, which is caught, so its slot stays 0.
 */
package app.ar3;

import com.google.ar.core.ArCoreApk;

public abstract class InstallStatusSwitchMap {
    public static final int[] $SwitchMap$com$google$ar$core$ArCoreApk$InstallStatus;

    static {
        int[] mapping = new int[ArCoreApk.InstallStatus.values().length];
        try {
            mapping[ArCoreApk.InstallStatus.INSTALL_REQUESTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[ArCoreApk.InstallStatus.INSTALLED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$google$ar$core$ArCoreApk$InstallStatus = mapping;
    }
}
