/*
 * Refreshes the license on IO by running an activation with the stored key under
 * LicenseManager.mutex. Without a key, or within a minute of the last activation unless forced or
 * a renewal is pending, the current status is returned instead. Expired or rejected activations
 * update the cache and preferences, schedule a refresh, and are rethrown.
 */
package app.license

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The activation request runs on IO, since callers such as MainActivity launch on the main thread. */
internal suspend fun LicenseManager.refreshLicense(force: Boolean): LicenseState =
    withContext(Dispatchers.IO) { refreshLicenseLocked(force) }

private suspend fun LicenseManager.refreshLicenseLocked(force: Boolean): LicenseState {
    LicenseManager.mutex.withLock {
        val key = keyStorage.read() ?: return getLicenseStatus()
        // Skip a repeated activation within a minute of the last one.
        if (
            !force &&
            !prefs.getBoolean("renewal_pending", false) &&
            LicenseManager.lastActivatedAt >= 0L &&
            SystemClock.elapsedRealtime() - LicenseManager.lastActivatedAt in 0L..60_000L
        ) {
            return getLicenseStatus()
        }
        return try {
            activate(key, "")
        } catch (error: LicenseException) {
            if (error.code == "expired") {
                synchronized(LicenseStore.lock) {
                    secureLicenseCache.loadRecord()?.let {
                        // An expired record keeps its token and clock; only its last field
                        // changes, to 2.
                        secureLicenseCache.saveRecord(LicenseRecord.copy(it, it.clock, 2))
                    }
                }
                LicenseRefresher.requestRefresh()
            } else if (error.code in setOf("revoked", "unknown_key", "device_removed", "device_key_changed")) {
                // These codes drop the cached record and token and store the error message as a
                // notice.
                synchronized(LicenseStore.lock) { secureLicenseCache.storage.clear() }
                prefs.edit().remove("token").putString("notice", error.message).apply()
                LicenseRefresher.requestRefresh()
            }
            throw error
        }
    }
}
