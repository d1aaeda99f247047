package app.ifc

import androidx.lifecycle.l0_2
import kotlinx.coroutines.Dispatchers
import tasks.ConversionTask
import kotlinx.coroutines.withContext

class PendingCleanupTask(private val pending: PendingConversion) : ConversionTask {
    /**
     * Runs the l0_2 download job on the IO dispatcher and suspends until it ends.
     */
    override suspend fun invoke(client: GlbDownloader, onProgress: (Progress) -> Unit): Any? =
        withContext(Dispatchers.IO) { l0_2().runDownloadResult(client, pending, onProgress) }
}
