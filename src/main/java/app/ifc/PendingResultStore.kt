/*
 * Keeps pending conversion records as JSON strings in a private shared-preferences file, keyed by
 * record id. Loading prunes invalid or expired entries as it reads them, and every access locks a
 * companion object shared by all instances.
 */
package app.ifc

import android.content.Context
import com.google.gson.Gson

/**
 * Store for pending conversion results, kept in shared preferences by id.
 */
internal class PendingResultStore(context: Context) {
    internal val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    internal val gson = Gson()

    /**
     * An entry is removed if it does not parse, its key is not 32 lowercase hex characters, its id
     * differs from the key, its name is blank, or it has no localPath and expiresAt is at or
     * before the current time in whole seconds (expiresAt 1000 at 1000.7 s is removed). The
     * remaining entries are sorted by expiresAt, earliest first.
     */
    fun loadPendingResults(): List<PendingConversion> = synchronized(LOCK) {
        prefs.all.entries
            .mapNotNull { (key, value) ->
                val item = runCatching {
                    gson.fromJson(value as String, PendingConversion::class.java)
                }.getOrNull()
                if (item == null || !ID_PATTERN.matches(key) || item.id != key ||
                    item.name.isNullOrBlank() ||
                    (item.localPath == null &&
                        item.expiresAt <= System.currentTimeMillis() / 1000)
                ) {
                    prefs.edit().remove(key).apply()
                    null
                } else item
            }
            .sortedBy { it.expiresAt }
    }

    fun savePendingResult(r: PendingConversion) = synchronized(LOCK) {
        // commit writes synchronously; check throws IllegalStateException when the write fails.
        check(prefs.edit().putString(r.id, gson.toJson(r)).commit())
    }

    fun removePendingResult(id: String) = synchronized(LOCK) {
        // The commit result is ignored, so a failed removal goes unreported.
        prefs.edit().remove(id).commit()
        Unit
    }

    internal companion object {
        val LOCK = Any()
        val ID_PATTERN = "[a-f0-9]{32}".toRegex()
        const val PREFS_NAME = "ifc_pending_results"
    }
}
