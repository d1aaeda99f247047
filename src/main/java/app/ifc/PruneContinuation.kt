package app.ifc

/**
 * Confirms each pending result that has received data and is not yet acknowledged,
 * then re-reads its stored copy under the store lock and removes or resets it.
 */
suspend fun GlbDownloader.prunePendingResults() {
    val restored = store.loadPendingResults()
        .filter { it.receivedBytes > 0L && !it.acknowledged }
    for (pending in restored) {
        if (confirmGlb(pending)) {
            synchronized(PendingResultStore.LOCK) {
                // Re-read under the lock because the list loaded above is a snapshot that may be
                // stale by now.
                val latest = runCatching {
                    store.gson.fromJson(store.prefs.getString(pending.id, null), PendingConversion::class.java) as PendingConversion?
                }.getOrNull()
                // Entries that are missing or fail to decode are skipped.
                if (latest == null) return@synchronized

                // An entry with a local path is kept but reset, not removed.
                if (latest.localPath == null) {
                    store.removePendingResult(pending.id)
                } else {
                    // Mask 104 (8 + 32 + 64) keeps ready, localPath and acknowledged.
                    store.savePendingResult(
                        PendingConversion.copy(latest, 0L, 0L, null, 104),
                    )
                }
            }
        }
    }
}
