/*
 * Reports whether a Context is backed by device-protected storage.
 */
package app.dispatch;

import android.content.Context;

public abstract class StorageUtils {

    public static boolean isDeviceProtected(Context context) {
        return context.isDeviceProtectedStorage();
    }
}
