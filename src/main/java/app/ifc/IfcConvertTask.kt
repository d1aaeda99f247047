/*
 * Runs one of three suspendable jobs, chosen by the constructor used: a conversion through a
 * supplied convert function that reports progress into a sheet dialog, a license activation, or a
 * model download on the IO dispatcher. Each secondary constructor fills only the fields its own
 * job reads, and invoke() dispatches on kind, so the other fields stay null and the !! and casts
 * in each run method depend on the matching constructor. The conversion and download paths dismiss
 * the dialog on success and hand the file on to the owner or session callbacks. On failure they
 * show a message, and cancellation is rethrown.
 */
package app.ifc

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.ar3.ExportSession
import app.ar3.InfoSheetDialog
import app.ar3.ModelImportTask
import app.ar3.DownloadEntry
import app.license.LicenseManager
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// kind selects the job that invoke() runs: 0 conversion, 1 activation, 2 file download
class IfcConvertTask private constructor(
    private val kind: Int,
) {
    /**
     * Called only by runGlbDownload with task and a ProgressUpdater; its result must be a
     * FileResult, otherwise the cast throws and the general Exception handler reports it as an
     * error.
     */
    private var convert: (suspend (GlbDownloader, (Progress) -> Unit) -> Any?)? = null
    /**
     * Holds a GlbDownloader for kind 0 and a LicenseManager for kind 1, which is why it is typed
     * Any and cast where used.
     */
    private var task: Any? = null
    private var owner: ConversionController? = null
    private var dialog: Any? = null
    private var view: TextView? = null
    private var progressBar: ProgressBar? = null
    private var source: Any? = null
    private var state: Ref.ObjectRef<Any?>? = null
    private var licenseKey: String? = null
    private var deviceId: String? = null
    private var session: ExportSession? = null
    private var url: URL? = null
    private var input: TextInputEditText? = null

    /**
     * Kind 0 constructor; source is the progress indicator, stored as Any and cast back to
     * LinearProgressIndicator in runGlbDownload.
     */
    constructor(
        convert: suspend (GlbDownloader, (Progress) -> Unit) -> Any?,
        task: GlbDownloader,
        owner: ConversionController,
        dialog: InfoSheetDialog,
        view: TextView,
        source: LinearProgressIndicator,
        state: Ref.ObjectRef<Any?>,
    ) : this(0) {
        this.convert = convert
        this.task = task
        this.owner = owner
        this.dialog = dialog
        this.view = view
        this.source = source
        this.state = state
    }

    constructor(
	    license: LicenseManager, key: String, deviceId: String
    ) : this(1) {
        this.task = license
        this.licenseKey = key
        this.deviceId = deviceId
    }
    constructor(
	    dialog: InfoSheetDialog, session: ExportSession,
        view: TextView, model: TextInputEditText, progress: ProgressBar,
	    url: URL,
    ) : this(2) {
        this.dialog = dialog
        this.session = session
        this.view = view
        this.input = model
        this.progressBar = progress
        this.url = url
    }

    /**
     * The scope is read only by the download path; any kind other than 0 or 1 falls through to it.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (this.kind) {
            0 -> this.runGlbDownload()
            1 -> this.runActivation()
            else -> this.runModelImport(scope)
        }
    }

    private suspend fun runGlbDownload(): Any {
        val q = owner!!
        val d = dialog as InfoSheetDialog
        try {
            val progress = ProgressUpdater(q, d, view!!, source as LinearProgressIndicator, state!!)
            val b = convert!!.invoke(task as GlbDownloader, progress) as FileResult
            // pendingFile is set before the dialog closes and the file launcher is called, so the
            // owner already holds the file when it is launched.
            q.pendingFile = b.file
            d.dismiss()
            q.fileLauncherHost(b.file, b.name)
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            d.dismiss()
            // Unknown-host and timeout failures get fixed messages; any other exception shows its
            // own message, or a generic conversion failure text when it has none.
            val s: String = when (e) {
                is java.net.UnknownHostException -> "Не удалось подключиться к серверу. Проверьте интернет."
                is java.net.SocketTimeoutException -> "Сервер не ответил вовремя. Повторите попытку или используйте конвертер для Windows."
                else -> e.message
                    ?: "Не удалось конвертировать IFC. Проверьте подключение и файл."
            }
            q.showError(s)
        } finally {
            // Runs on success, failure and cancellation alike, so the owner's job reference is
            // cleared in every case.
            q.conversionJob = null
        }
        return Unit
    }

    /**
     * Holding the shared LicenseManager.mutex makes activations from different tasks run one at a
     * time; the result of activate is returned unchanged.
     */
    private suspend fun runActivation(): Any? =
        LicenseManager.mutex.withLock {
            (task as LicenseManager).activate(licenseKey!!, deviceId!!)
        }

    private suspend fun runModelImport(
        scope: CoroutineScope
    ): Any {
        val s = session!!
        val d = dialog as InfoSheetDialog
        var entry: DownloadEntry? = null
        try {
            // ModelImportTask is a Java SuspendLambda, so it is used as the suspend block.
            @Suppress("UNCHECKED_CAST")
            entry = withContext(Dispatchers.IO, ModelImportTask(url!!, s, d, progressBar!!, view!!, null, 0) as suspend CoroutineScope.() -> DownloadEntry?)
            // Throws if the scope was cancelled while the download ran, so entry is still set and
            // the finally block deletes the file instead of handing it over.
            scope.coroutineContext.ensureActive()
            d.dismiss()
            s.job = null
            s.callbacks(entry!!.file, entry.name)
            // the file has been handed over, so it is kept
            entry = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Once the dialog is closed, failures are dropped silently; otherwise the message is
            // shown and the input, action button and progress bar are reset so the user can try
            // again.
            if (!d.isShowing) return Unit
            view!!.text = e.message ?: "Не удалось скачать файл"
            input!!.isEnabled = true
            d.actionButton.isEnabled = true
            progressBar!!.visibility = View.GONE
        } finally {
            // Deletes the download whenever it was not handed over. getAndSet(null) takes the
            // connection atomically, so it is disconnected at most once.
            entry?.file?.delete()
            (s.connection.getAndSet(null) as java.net.HttpURLConnection?)?.disconnect()
        }
        return Unit
    }
}
