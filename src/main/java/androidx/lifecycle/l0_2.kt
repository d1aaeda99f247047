// JobListenableFuture is internal to work-runtime-ktx; ChannelFlow is internal kotlinx.coroutines API.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package androidx.lifecycle

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.JobListenableFuture
import com.example.bim_inspector.InspectorApplication
import com.example.bim_inspector.ui.QRCodeGeneratorActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import app.ar.SupportUtils
import app.ifc.FileResult
import app.ifc.GlbDownloader
import app.ifc.PendingConversion
import app.ifc.PendingResultStore
import app.ifc.Progress
import app.license.LicenseManager
import app.license.LicenseRefresher
import app.license.renewLicense
import app.license.renewalHosts
import app.ar3.SaveSceneWork
import app.viewer.ModelCache
import app.viewer.ModelEntry
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.internal.ChannelFlow

/**
 * Holds suspend routines that callers launch for single coroutine tasks: running an action while a
 * lifecycle is started, polling license status, opening a license renewal page, saving and opening
 * a PDF, loading a QR bitmap into a view, and fetching a converted model result. The routines
 * share no state with each other and take every collaborator as a parameter. Blocking work is
 * moved to Dispatchers.IO with withContext, and the results are applied to views or activities
 * once execution returns to the caller's context.
 */
class l0_2 {

    suspend fun runOnMainImmediate(scope: CoroutineScope, owner: Lifecycle, action: suspend CoroutineScope.() -> Unit) {
        // The repeatOnLifecycle(STARTED) body; lifecycle-runtime-ktx 2.3.1 has no repeatOnLifecycle.
        withContext(Dispatchers.Main.immediate) {
            // A lifecycle that is already destroyed never sends ON_DESTROY to a new observer, so
            // the suspension below would never resume.
            if (owner.currentState == Lifecycle.State.DESTROYED) return@withContext
            var launchedJob: Job? = null
            var observer: LifecycleEventObserver? = null
            try {
                suspendCancellableCoroutine<Unit> { cont ->
                    val mutex = Mutex()
                    val started = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START -> launchedJob = scope.launch { mutex.withLock { coroutineScope(action) } }
                            Lifecycle.Event.ON_STOP -> { launchedJob?.cancel(); launchedJob = null }
                            Lifecycle.Event.ON_DESTROY -> cont.resume(Unit)
                            else -> {}
                        }
                    }
                    // The observer is kept outside the suspend block so that the finally clause
                    // can unregister it, whether the block resumed on ON_DESTROY or the caller was
                    // cancelled.
                    observer = started
                    owner.addObserver(started)
                }
            } finally {
                // This cancels a job still running when ON_DESTROY arrives or when the caller is
                // cancelled between ON_START and ON_STOP.
                launchedJob?.cancel()
                observer?.let { owner.removeObserver(it) }
            }
        }
    }

    internal suspend fun runForegroundInfo(jobFuture: JobListenableFuture<ForegroundInfo>, worker: CoroutineWorker) {
        // If getForegroundInfo throws, the exception propagates and the future is left uncompleted
        // here.
        jobFuture.complete(worker.getForegroundInfo())
    }

    /**
     * Polls every 60 seconds while the coroutine is active, but reads the status only while
     * counter is positive. The first read only sets a baseline. A refresh is requested each time
     * the active flag differs from the last value read. For example, the reads true, true, false
     * request one refresh, at the third read.
     */
    suspend fun runEnterSection(application: InspectorApplication) {
        var previous: Boolean? = null
        while (currentCoroutineContext().isActive) {
            if (application.counter.get() > 0) {
                val active = LicenseManager(application).getLicenseStatus().active
                if (previous != null && active != previous) {
                    LicenseRefresher.requestRefresh()
                }
                previous = active
            }
            delay(60000L)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun runEmitProduced(scope: CoroutineScope, collector: FlowCollector<Any?>, flow: ChannelFlow<Any?>) {
        // The buffered channel lets the producer run ahead of a slow collector. emitAll consumes
        // the channel, so the producer is cancelled when collection ends.
        val channel = scope.produce(
            capacity = Channel.BUFFERED,
            block = h0_2(flow, null, 2) as suspend ProducerScope<Any?>.() -> Unit,
        )
        collector.emitAll(channel)
    }

    suspend fun runRenewLicense(license: LicenseManager, activity: Activity, progress: Dialog) {
        try {
            // The renewal URL is fetched off the main thread. It is opened only when the scheme is
            // https, the host is in renewalHosts and the path is exactly "/license-renew/". An
            // http URL or a path of "/license-renew" fails the check and ends in the error dialog.
            val uri = Uri.parse(withContext(Dispatchers.IO) { license.renewLicense() })
            if (uri.scheme != "https" ||
                (!renewalHosts.contains(uri.host) ||
                    uri.path != "/license-renew/")
            ) {
                throw IllegalArgumentException("Failed requirement.")
            }
            activity.startActivity(Intent("android.intent.action.VIEW", uri))
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a failure, and the finally clause
            // still dismisses the progress dialog.
            throw e
        } catch (e: Exception) {
            // No dialog is shown on an activity that is already finishing.
            if (!activity.isFinishing) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Не удалось открыть продление")
                    .setMessage(e.message ?: "Проверьте интернет и повторите.")
                    .setPositiveButton("Понятно", null)
                    .show()
            }
        } finally {
            progress.dismiss()
        }
    }

    suspend fun runOpenPdf(activity: QRCodeGeneratorActivity, uri: Uri, items: List<Any?>) {
        try {
            // openPdf runs only if the IO block returns normally. Any other exception goes to
            // showPdfSaveError, and the busy state is cleared in every outcome.
            withContext(
                Dispatchers.IO,
                SaveSceneWork(activity, uri, items, null, 3) as suspend CoroutineScope.() -> Any?,
            )
            QRCodeGeneratorActivity.openPdf(activity, uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.showPdfSaveError(e)
        } finally {
            activity.setBusy(false)
        }
    }

    suspend fun runLoadQr(imageView: ImageView, entry: ModelEntry, files: ModelCache) {
        val bitmap: Bitmap? = withContext(
            Dispatchers.IO,
            n_2(files, entry, null, 5) as suspend CoroutineScope.() -> Bitmap?,
        )
        if (bitmap != null) {
            // The view may have been rebound to another entry while the bitmap loaded. The bitmap
            // is applied only if the tag still equals this entry's hash, and otherwise it is
            // recycled. A null bitmap leaves the view unchanged.
            if (imageView.tag == entry.hash) {
                imageView.imageTintList = null
                imageView.setPadding(0, 0, 0, 0)
                imageView.setImageBitmap(bitmap)
            } else {
                bitmap.recycle()
            }
        }
    }

    /**
     * Returns the verified local copy if there is one. Otherwise it asks the server for the
     * result, saves the new expiry and downloads the model.
     */
    suspend fun runDownloadResult(
        downloader: GlbDownloader,
        pending: PendingConversion,
        onProgress: (Progress) -> Unit,
    ): FileResult? {
        val file = pending.localPath
        var canonical: File? = null
        if (file != null) {
            // A local copy is reused only inside the conversion directory and with the expected size.
            val dir = File(downloader.context.filesDir, "ifc_conversion").canonicalFile
            val candidate = File(file).canonicalFile
            // Canonical paths resolve ".." and links, so "ifc_conversion/../x" falls outside dir.
            // The appended separator rejects a sibling such as "ifc_conversion2". The file's size
            // must also equal receivedBytes.
            if (!candidate.path.startsWith(dir.path + File.separator) ||
                !candidate.isFile || candidate.length() != pending.receivedBytes
            ) {
                canonical = null
            } else {
                canonical = candidate
            }
        }
        if (canonical != null) {
            return FileResult(canonical, pending.name)
        }
        onProgress(Progress("Проверка обработанной модели…"))
        val url = "https://service.example/wp-admin/admin-ajax.php?action=converter_result&file=" +
            pending.id + ".glb"
        val ref = downloader.activeConnection
        if (downloader.cancelled.get()) {
            throw CancellationException()
        }
        val connection = URL(url).openConnection() as HttpsURLConnection
        ref.set(connection)
        val json: JsonObject
        try {
            // Cancellation is checked again after the connection is published in ref, so a cancel
            // that lands in between is seen before any request is sent.
            if (downloader.cancelled.get()) {
                throw CancellationException()
            }
            // Redirects are not followed. The timeouts are 15 s to connect and 30 s to read.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.useCaches = false
            connection.setRequestProperty("Cookie", "beget=begetok")
            connection.setRequestProperty("Accept", "application/json, model/gltf-binary")
            // HTTP 410 means the result is gone. The pending entry is removed so it is not tried
            // again.
            if (connection.responseCode == 410) {
                downloader.store.remove(pending.id)
                throw IOException("Результат удалён или час хранения истёк. Выберите IFC повторно.")
            }
            json = downloader.readJson(connection)
        } finally {
            // Clear the active connection unless another one has replaced it.
            while (!ref.compareAndSet(connection, null) && ref.get() == connection) {
            }
            // The connection is disconnected whether the request succeeded or threw.
            connection.disconnect()
        }
        // A response without a "data" object is treated as not ready yet and surfaces as an
        // IOException.
        val data = json.get("data") as JsonObject?
            ?: throw IOException("Результат пока недоступен")
        val downloadUrl = data.get("download_url").asString
        SupportUtils.validateGlbUrl(downloadUrl)
        val updated = PendingConversion.copy(pending, data.get("expires_at").asLong, 0L, null, 104)
        // The updated entry is stored before the download, so the new expiry persists even if the
        // download fails.
        downloader.store.save(updated)
        return downloader.downloadGlb(updated, downloadUrl, onProgress)
    }
}

/**
 * This thin alias keeps the call sites above short.
 */
private fun PendingResultStore.remove(id: String) = removePendingResult(id)

private fun PendingResultStore.save(pending: PendingConversion) = savePendingResult(pending)
