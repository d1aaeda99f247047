package app.ifc

import androidx.lifecycle.l0_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PendingCleanupTask(private val pending: PendingConversion) {
    /**
     * Runs the l0_2 download job on the IO dispatcher and suspends until it ends.
     */
    suspend operator fun invoke(client: GlbDownloader, onProgress: (Progress) -> Unit): Any? =
        withContext(Dispatchers.IO) { l0_2().runDownloadResult(client, pending, onProgress) }
}
