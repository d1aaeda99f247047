// The class extends the coroutine runtime's internal SuspendLambda directly; kind 2 uses the
// internal kotlinx.coroutines ChannelFlow.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package androidx.lifecycle

import android.app.Dialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.work.Logger

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.example.bim_inspector.ui.QRCodeGeneratorActivity

import java.io.File
import java.util.Objects
import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import app.ar3.ModelAxisDialogs
import app.ifc.GlbDownloader
import app.ifc.ConversionController
import app.ifc.prunePendingResults
import app.viewer.ModelEntry
import app.viewer.ModelLoader
import app.previewpdf.PdfPreviewPanel
import app.update.AppRelease
import app.update.UpdateChecker
import app.update.UpdateNotifier
import app.content.collectLicenseEvents

/**
 * One two-argument suspend lambda whose field f picks which of several bodies runs: kinds 0 to 8,
 * with any other value taking the final branch. h holds either the coroutine argument (kinds 0 to
 * 3) or a captured host, and i holds a captured value. Each body is a two-state machine on g:
 * state 0 runs up to its single suspending call, and state 1 handles the resumed result.
 */
internal class h0_2(
    @JvmField var h: Any?,
    @JvmField val i: Any?,
    completion: Continuation<Any?>?,
    // Selects which of the merged suspend blocks this instance runs.
    @JvmField val f: Int,
) : SuspendLambda(2, completion), (Any?, Any?) -> Any? {
    // Current step of the state machine.
    @JvmField var g: Int = 0

    /**
     * Leaves h null. create fills it in afterwards for the kinds that receive their scope as the
     * lambda argument.
     */
    constructor(i: Any?, completion: Continuation<Any?>?, f: Int) : this(null, i, completion, f)

    /**
     * Builds a fresh instance for each invocation, so every run starts with g at 0 and does not
     * share progress with another run. For kinds 0 to 3 the argument becomes h; for example, kind
     * 2 called with a ProducerScope gets h = that scope and i = the same flow. Other kinds ignore
     * the argument and copy h from this instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (f) {
            0, 1, 2, 3 -> {
                val continuation = h0_2(i, completion as Continuation<Any?>, f)
                continuation.h = value
                return continuation as Continuation<Unit>
            }
            else -> return h0_2(h, i, completion as Continuation<Any?>, f) as Continuation<Unit>
        }
    }

    /**
     * Starts the new instance at once on the caller's thread. The return value is
     * COROUTINE_SUSPENDED when the body parks, or Unit when it finished without suspending.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope, completion as Continuation<*>) as h0_2).invokeSuspend(Result.success(Unit))

    // Suspending calls run inside a wrapping suspend block whose completion is this state machine,
    // so that it is resumed with their result.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // In every kind, result.getOrThrow() at state 0 rethrows a failure handed in at start. At
        // state 1 it yields the awaited value or throws the awaited exception.
        when (f) {
            // Runs i as a two-argument suspend function with the scope in h and this as its
            // continuation, so that a later resume re-enters here at state 1.
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                when (g) {
                    0 -> {
                        result.getOrThrow()
                        val scope = h as CoroutineScope
                        val action = i as (Any?, Any?) -> Any?
                        g = 1
                        // g is set to 1 before the call because a suspended call resumes this
                        // method, which must then take the state-1 branch.
                        if (action.invoke(scope, this) === suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Kind 1 (WorkManager 2.9 constraint tracking) lives in h0_2LibraryParts.kt; work-runtime
            // 2.7.1 lacks its classes and no app code starts it.
            1 -> throw UnsupportedOperationException("constraint tracking is not part of this build")
            // Collects the ChannelFlow held in i into the producer scope held in h. The body
            // completes only when collectTo completes.
            2 -> {
                val suspended = COROUTINE_SUSPENDED
                when (g) {
                    0 -> {
                        result.getOrThrow()
                        val scope = h as ProducerScope<Any?>
                        val host = i as ChannelFlow<Any?>
                        g = 1
                        if ((suspend { host.collectTo(scope) }).startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Prunes pending results of a GlbDownloader on the IO dispatcher, using the downloader
            // built from the controller's activity. Every Throwable from building the downloader,
            // from the start, or from the resumed result is caught and dropped, and the body still
            // returns Unit.
            3 -> {
                val suspended = COROUTINE_SUSPENDED
                when (g) {
                    0 -> {
                        result.getOrThrow()
                        val host = i as ConversionController
                        try {
                            val activity = host.activity
                            val downloader = GlbDownloader(activity)
                            h = null
                            g = 1
                            val block: suspend CoroutineScope.() -> Any? = { downloader.prunePendingResults() }
                            val joined = (suspend { withContext(Dispatchers.IO, block) }).startCoroutineUninterceptedOrReturn(this)
                            if (joined === suspended) return suspended
                        } catch (exception: Throwable) {
                            // Failures are captured and dropped, as with runCatching.
                            Result.failure<Unit>(exception)
                        }
                    }
                    // On resume, a failure from the IO work arrives here through result and is
                    // caught the same way.
                    1 -> try {
                        result.getOrThrow()
                    } catch (exception: Throwable) {
                        Result.failure<Unit>(exception)
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Runs collectLicenseEvents with the callback in i under the LifecycleOwner in h,
            // through l0_2().runOnMainImmediate inside coroutineScope. The body therefore finishes
            // only after that work ends. When the lifecycle is already DESTROYED, nothing is
            // started and Unit is returned without suspending.
            4 -> {
                val suspended = COROUTINE_SUSPENDED
                when (g) {
                    0 -> {
                        result.getOrThrow()
                        val scope = h as LifecycleOwner
                        val host = i as () -> Unit
                        val job: suspend CoroutineScope.() -> Unit = { collectLicenseEvents(host) }
                        g = 1
                        val owner = scope.lifecycle
                        if (owner.currentState != Lifecycle.State.DESTROYED) {
                            // job is passed as the block to run, and owner is the lifecycle
                            // checked just above.
                            val block: suspend CoroutineScope.() -> Any? = { l0_2().runOnMainImmediate(this, owner, job as suspend CoroutineScope.() -> Unit) }
                            if ((suspend { coroutineScope(block) }).startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // Loads the current model entry with ModelLoader on the IO dispatcher. With an entry,
            // it opens the axis orientation dialog with the callback in i. Without one, it shows
            // an information dialog instead.
            5 -> {
                val host = h as AppCompatActivity
                val suspended = COROUTINE_SUSPENDED
                if (g == 0) {
                    result.getOrThrow()
                } else if (g != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The try covers both the first run and the resumed result. A failure thrown by
                // the loader on IO therefore reaches showAxisChangeError too, while a
                // CancellationException is rethrown so that cancellation keeps propagating.
                try {
                    val loaded: Any?
                    if (g == 0) {
                        val loader = ModelLoader(host, null, 1) as suspend CoroutineScope.() -> Any?
                        g = 1
                        loaded = (suspend { withContext(Dispatchers.IO, loader) }).startCoroutineUninterceptedOrReturn(this)
                        if (loaded === suspended) return suspended
                    } else {
                        loaded = result.getOrThrow()
                    }
                    // A null entry means no model is open that could be re-oriented.
                    val session = loaded as ModelEntry?
                    if (session == null) {
                        val dialog = MaterialAlertDialogBuilder(host)
                        dialog.setTitle("Система координат модели")
                        dialog.setMessage("Откройте GLB из файла или списка недавних моделей. Для тестовой модели изменение осей не требуется.")
                        dialog.setPositiveButton("Понятно", null)
                        dialog.show()
                        return Unit
                    }
                    ModelAxisDialogs.showAxisOrientationDialog(host, session, i as () -> Unit)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    ModelAxisDialogs.showAxisChangeError(host, exception)
                }
                return Unit
            }
            // Saves the bitmap in i for the panel in h through an n_2 job of kind 2 on the IO
            // dispatcher. On success it calls onSnapshotSaved, and other exceptions become a user
            // message. On cancellation the bitmap is recycled before the exception is rethrown.
            6 -> {
                val bitmap = i as Bitmap
                val panel = h as PdfPreviewPanel
                val suspended = COROUTINE_SUSPENDED
                if (g == 0) {
                    result.getOrThrow()
                } else if (g != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The outer catch together with the trailing lines acts like a finally:
                // panel.active is cleared and finish runs on a normal end and on any rethrow.
                // Neither happens on the early return of COROUTINE_SUSPENDED, so they run once,
                // after resumption.
                try {
                    try {
                        if (g == 0) {
                            val job = n_2(panel, bitmap, null, 2) as suspend CoroutineScope.() -> Any?
                            g = 1
                            val joined = (suspend { withContext(Dispatchers.IO, job) }).startCoroutineUninterceptedOrReturn(this)
                            if (joined === suspended) return suspended
                        } else {
                            result.getOrThrow()
                        }
                        panel.onSnapshotSaved()
                    } catch (exception: CancellationException) {
                        bitmap.recycle()
                        throw exception
                    } catch (exception: Exception) {
                        val detail = exception.localizedMessage
                        // A null localized message leaves only the fixed prefix in the message.
                        panel.notifyUser("Не удалось сохранить снимок: " + (detail ?: ""))
                    }
                } catch (error: Throwable) {
                    panel.active = false
                    panel.finish()
                    throw error
                }
                panel.active = false
                panel.finish()
                return Unit
            }
            // Exports a PDF to the Uri in i through an n_2 job of kind 3 on the IO dispatcher. It
            // then reports the result and opens the file. Panel cleanup mirrors kind 6.
            7 -> {
                val target = i as Uri
                val panel = h as PdfPreviewPanel
                val suspended = COROUTINE_SUSPENDED
                if (g == 0) {
                    result.getOrThrow()
                } else if (g != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        val exported: Any?
                        if (g == 0) {
                            val job = n_2(panel, target, null, 3) as suspend CoroutineScope.() -> Any?
                            g = 1
                            exported = (suspend { withContext(Dispatchers.IO, job) }).startCoroutineUninterceptedOrReturn(this)
                            if (exported === suspended) return suspended
                        } else {
                            exported = result.getOrThrow()
                        }
                        // The job yields a pair of numbers. With (5, 0) the message ends after "5
                        // стр."; with (5, 2) a sentence is appended naming 2 frames that could not
                        // be removed.
                        val result = exported as Pair<*, *>
                        panel.notifyUser("PDF сохранён · " + (result.first as Number).toInt() + " стр." + (if ((result.second as Number).toInt() == 0) "" else ". Не удалось удалить " + (result.second as Number).toInt() + " кадр(а) из подборки."))
                        // openPdf is reached only when the export and the message both succeeded.
                        // Any exception on this path shows the generic failure text.
                        PdfPreviewPanel.openPdf(panel, target)
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (error: OutOfMemoryError) {
                        panel.notifyUser("Недостаточно памяти для PDF. Уменьшите число кадров и повторите.")
                    } catch (exception: Exception) {
                        panel.notifyUser("PDF не сохранён. Кадры остались в подборке — можно повторить.")
                    }
                } catch (error: Throwable) {
                    panel.active = false
                    panel.finish()
                    throw error
                }
                panel.active = false
                panel.finish()
                return Unit
            }
            // Writes a PDF through an n_2 job of kind 4 on the IO dispatcher, using the value in i
            // and the activity in h. It then offers the file to other apps through a chooser.
            // setBusy(false) runs on every exit that does not suspend.
            8 -> {
                val host = h as QRCodeGeneratorActivity
                val suspended = COROUTINE_SUSPENDED
                if (g == 0) {
                    result.getOrThrow()
                } else if (g != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        val exported: Any?
                        if (g == 0) {
                            val job = n_2(i, host, null, 4) as suspend CoroutineScope.() -> Any?
                            g = 1
                            exported = (suspend { withContext(Dispatchers.IO, job) }).startCoroutineUninterceptedOrReturn(this)
                            if (exported === suspended) return suspended
                        } else {
                            exported = result.getOrThrow()
                        }
                        val exportedFile = exported as File
                        // The authority is the app's package name plus ".fileprovider". It must
                        // match a FileProvider declared for that authority, or getUriForFile
                        // throws, and that exception goes to showPdfSaveError.
                        val pdfUri = FileProvider.getUriForFile(host, host.packageName + ".fileprovider", exportedFile)
                        val share = Intent(Intent.ACTION_SEND)
                        share.setType("application/pdf")
                        share.putExtra(Intent.EXTRA_STREAM, pdfUri)
                        // The ClipData carries the same Uri, so the read grant from
                        // FLAG_GRANT_READ_URI_PERMISSION applies to the app chosen to receive it.
                        share.setClipData(ClipData.newRawUri("QR-маркеры", pdfUri))
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        host.startActivity(Intent.createChooser(share, "Отправить PDF"))
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        host.showPdfSaveError(exception)
                    }
                } catch (error: Throwable) {
                    host.setBusy(false)
                    throw error
                }
                host.setBusy(false)
                return Unit
            }
            else -> {
                // Runs UpdateChecker(true, store).check() on the IO dispatcher and dismisses the
                // progress dialog in i. It shows a result only while the notifier's activity is
                // resumed. The checking flag is cleared on every exit that does not suspend.
                val dialog = i as Dialog
                val host = h as UpdateNotifier
                val suspended = COROUTINE_SUSPENDED
                if (g == 0) {
                    result.getOrThrow()
                } else if (g != 1) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    try {
                        val release: Any?
                        if (g == 0) {
                            // The store is read on the calling thread before switching to IO, and
                            // only the checker runs there.
                            val store = host.store
                            g = 1
                            val checker: suspend CoroutineScope.() -> Any? = { UpdateChecker(true, store).check() }
                            release = (suspend { withContext(Dispatchers.IO, checker) }).startCoroutineUninterceptedOrReturn(this)
                            if (release === suspended) return suspended
                        } else {
                            release = result.getOrThrow()
                        }
                        // Outcomes in order: null means the check failed. A versionCode at or
                        // below 28 is reported as no newer release. A minSdk above the device's
                        // SDK_INT gets the unsupported-Android message. Anything else opens the
                        // update dialog. For example, versionCode 30 with minSdk 26 on SDK 24 gets
                        // the unsupported message.
                        val foundUpdate = release as AppRelease?
                        dialog.dismiss()
                        if (host.isActivityResumed()) {
                            if (foundUpdate == null) {
                                host.showMessage("Не удалось проверить обновления", "Повторите попытку позже.")
                            } else if (foundUpdate.versionCode <= 28L) {
                                host.showMessage("Установлена актуальная версия", "PERSPECTIVA AR 3.4.2. Новых обновлений на сайте пока нет.")
                            } else if (Build.VERSION.SDK_INT < foundUpdate.minSdk) {
                                host.showMessage("Требуется более новая версия Android", "Это обновление не поддерживает установленную версию Android. Вы можете продолжать пользоваться текущей версией PERSPECTIVA AR.")
                            } else {
                                UpdateNotifier.showUpdateDialog(host, foundUpdate)
                            }
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        // An exception from the check still dismisses the dialog. It also skips
                        // the message when the activity is no longer resumed, so nothing is shown
                        // over a screen in the background.
                        dialog.dismiss()
                        if (host.isActivityResumed()) host.showMessage("Не удалось проверить обновления", "Проверьте подключение к интернету и повторите попытку. Приложение продолжит работать без обновления.")
                    }
                } catch (error: Throwable) {
                    host.checking = false
                    dialog.dismiss()
                    throw error
                }
                host.checking = false
                dialog.dismiss()
                return Unit
            }
        }
    }
}

// The update check's busy flag is UpdateNotifier.isActive, which the settings screen sets when it
// starts the check.
private var UpdateNotifier.checking: Boolean
    get() = isActive
    set(value) {
        // Writing checking writes isActive directly, so clearing it here is what the settings
        // screen observes as the check ending.
        isActive = value
    }
