/*
 * Calls run one at a time because they hold UpdateStore.helper. Freshness and the cached manifest
 * come from the preference keys last_success, last_attempt and release. The attempt time is saved
 * before any network work, so a failed fetch still blocks new fetches for an hour. Network and
 * parse errors are not caught and reach the caller.
 */
package app.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/**
 * Checks for a release: reuses the cached manifest after a recent success or attempt,
 * otherwise fetches one size-bounded manifest and caches it.
 */
class UpdateChecker(
    private val force: Boolean,
    private val store: UpdateStore,
) {
    suspend fun check(): AppRelease? = UpdateStore.helper.withLock {
        val now = System.currentTimeMillis()
        val lastOk = store.prefs.getLong("last_success", 0L)
        // A stamp counts only if it is positive and not in the future. A success 23 hours ago is
        // fresh, 25 hours ago is not, and a clock set back before the stamp makes it stale.
        val okFresh = lastOk > 0L && now >= lastOk && now - lastOk < 86_400_000L
        val lastTry = store.prefs.getLong("last_attempt", 0L)
        val tryFresh = lastTry > 0L && now >= lastTry && now - lastTry < 3_600_000L
        if (!force && (okFresh || tryFresh)) {
            // Returns null when nothing is cached or the cached body fails to parse. Setting force
            // skips this path.
            return@withLock store.prefs.getString("release", null)
                ?.let { runCatching { ReleaseUtils.parseReleaseManifest(it) }.getOrNull() }
        }
        store.prefs.edit().putLong("last_attempt", now).apply()

        val connection = URL("https://updates.example/wp-content/uploads/downloads/android-latest.json")
            .openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Update service unavailable")
            }
            // A declared length over 32 KiB is rejected before reading. A length of -1 (unknown)
            // passes, and the read loop enforces the same limit.
            if (connection.contentLength > 32_768) throw IOException("Update response is too large")
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(4_096)
                    while (true) {
                        // Checked before each chunk, so a cancelled coroutine stops reading by
                        // throwing CancellationException.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (output.size() + read > 32_768) throw IOException("Update response is too large")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            }.toString(Charsets.UTF_8)
            // Parsing happens before the preferences are written, so if it throws, nothing is
            // cached and last_success keeps its old value.
            val release = ReleaseUtils.parseReleaseManifest(body)
            // Cancellation after parsing skips caching, so a cancelled check leaves only the
            // attempt time changed.
            currentCoroutineContext().ensureActive()
            store.prefs.edit()
                .putString("release", body)
                .putLong("last_success", now)
                .apply()
            release
        } finally {
            connection.disconnect()
        }
    }
}
