package app.license

import android.provider.Settings
import android.os.SystemClock
import androidx.work.WorkManager
import app.util.AppHelpers
import java.net.URI
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The stored key is read under LicenseManager.mutex, so a refresh, renewal or trial cannot run in
 * between. With no stored key, nothing is sent or cleared.
 * The request runs on IO, since Settings starts the release on the main thread.
 */
internal suspend fun LicenseManager.deactivateLicense() = withContext(Dispatchers.IO) {
    LicenseManager.mutex.withLock {
        val key = keyStorage.read()
        if (key != null) {
            signedRequest("deactivate", key, "")
            // Local data is cleared only after signedRequest returns. If it throws, the key, cache
            // and prefs are left as they were.
            synchronized(LicenseStore.lock) { secureLicenseCache.storage.clear() }
            keyStorage.clear()
            prefs.edit().clear().apply()
            WorkManager.getInstance(context).cancelUniqueWork("bim-license-refresh-v2")
            LicenseRefresher.requestRefresh()
        }
    }
}

/** The hosts of the renewal page: the link is checked against them here and again before it is opened. */
internal val renewalHosts = setOf("portal-one.example", "portal-two.example")

internal suspend fun LicenseManager.renewLicense(): String {
    LicenseManager.mutex.withLock {
        val key = keyStorage.read() ?: throw IllegalStateException("Сначала активируйте ключ лицензии.")
        val url = signedRequest("renewal-link", key, "").getString("url")
        // Only an https renewal page on a known host with a well-formed fragment is accepted.
        val uri = URI(url)
        // A port of -1 means the URL names no port, so even ":443" fails. The fragment must be
        // exactly "renew=" plus 64 lowercase hex characters.
        require(
            uri.scheme == "https" &&
                renewalHosts.contains(uri.host) &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.rawPath == "/license-renew/" &&
                uri.rawQuery == null &&
                uri.rawFragment?.let { Pattern.compile("renew=[a-f0-9]{64}").matcher(it).matches() } == true
        ) { "Некорректная ссылка продления." }
        // This is set only after the link passes the check. refreshLicense reads it to skip the
        // one-minute throttle.
        prefs.edit().putBoolean("renewal_pending", true).apply()
        return url
    }
}

internal suspend fun LicenseManager.activateTrial(): LicenseState {
    LicenseManager.mutex.withLock {
        val cached = validateCachedLicense(secureLicenseCache)
        // An existing pro entitlement is returned as is, with no trial request.
        if (cached != null && cached.hasProAccess) return cached
        try {
            val token = signedRequest("trial", "", "").getString("token")
            val now = System.currentTimeMillis() / 1000L
            val state = AppHelpers.verifyLicenseToken(
                token,
                readPublicKeyResource(),
                computeDeviceId(),
                now,
                deviceKeyStore.getDeviceProof(false)?.let { TokenUtils.hashBytes(TokenUtils.decodeChecked(it)) }
            )
            require(state.plan == "trial" && state.active) { state.describeAccess }
            secureLicenseCache.saveRecord(
                LicenseRecord(
                    token,
                    LicenseCheckpoint(maxOf(now, state.issuedAt), SystemClock.elapsedRealtime(), Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)),
                    false
                )
            )
            prefs.edit().remove("notice").apply()
            LicenseRefresher.requestRefresh()
            return state
        } catch (error: LicenseException) {
            // The flag only records the expiry, and the error is still rethrown.
            if (error.code == "trial_expired") prefs.edit().putBoolean("trial_ended", true).apply()
            throw error
        }
    }
}
