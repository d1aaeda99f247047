/*
 * Wraps a Uri and file name as a ConversionTask that runs ConvertIfcJob's conversion on the IO
 * dispatcher, passing along the client and progress callback.
 */
package app.ifc

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import tasks.ConversionTask
import kotlinx.coroutines.withContext

class ImportUriTask(private val uri: Uri, private val fileName: String) : ConversionTask {
    override suspend fun invoke(client: GlbDownloader, onProgress: (Progress) -> Unit): Any? =
        withContext(Dispatchers.IO) { ConvertIfcJob(fileName, client, onProgress, uri).convert() }
}
