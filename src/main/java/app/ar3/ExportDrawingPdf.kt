/*
 * Exports the drawing as a PDF and opens it. Without pro access it only shows the upgrade dialog.
 * Otherwise the PDF is built in the cache directory on Dispatchers.Default. Below API 29 it is
 * shared from there through a FileProvider URI. On newer versions a pending Downloads entry is
 * created in MediaStore, the bytes are copied into it on Dispatchers.IO, and the pending flag is
 * cleared. exportUri tracks any entry that is still unfinished, so the finally block can delete it
 * after a failure or cancellation. The progress dialog is dismissed on every path out of the
 * function.
 */
package app.ar3

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.ar.DialogFactory
import app.license.LicenseManager
import app.viewer.DialogCallbackAction
import androidx.appcompat.app.AppCompatActivity
import com.example.bim_inspector.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun exportDrawingPdf(
        factory: DialogFactory,
        scope: CoroutineScope,
        dialog: InfoSheetDialog,
        fileName: String,
        model: MeasureState,
        items: ArrayList<Any>,
        options: GridOptions,
        pdfTitle: String
) {
        val activity = factory.activity as AppCompatActivity
        // Without pro access nothing is written: the feature dialog replaces the progress dialog
        // and the function returns.
        if (!LicenseManager(activity).getLicenseStatus().hasProAccess) {
                ModelAxisDialogs.showProFeatureDialog(activity, "2D-черт" + "ежи в PDF", false)
                dialog.dismiss()
                return
        }
        // Non-null only while an export is unfinished; the finally block deletes whatever URI is
        // still held here.
        var exportUri: Uri? = null
        try {
                // The PDF is always built in the cache first; mkdirs simply returns false when the
                // folder already exists.
                val exportDir = File(activity.cacheDir, "drawing_exports").apply { mkdirs() }
                val exportFile = File(exportDir, fileName)
                // Building the PDF runs off the main thread, and the function suspends until the
                // file is written.
                withContext(Dispatchers.Default) {
                        modelImportTask(model, exportFile, items, options, pdfTitle)
                }
                // If the caller's scope was cancelled while the PDF was being built, this throws
                // CancellationException before anything is published. The rethrow at the
                // cancellation catch then passes it on.
                scope.coroutineContext.ensureActive()
                // Before API 29 there is no MediaStore Downloads collection, so the cache file is
                // shared directly. The authority packageName + ".fileprovider" must match the
                // provider the app declares.
                if (android.os.Build.VERSION.SDK_INT < 29) {
                        exportUri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", exportFile)
                } else {
                        val values =
                                ContentValues().apply {
                                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/PERSPECTIVA AR")
                                        // A pending entry is hidden from other apps while its
                                        // bytes are copied; the update after the copy sets the
                                        // flag back to 0.
                                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                        // insert can return null; error() then throws IllegalStateException, which
                        // the generic catch turns into the error dialog.
                        val uri =
                                activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                                        ?: error("Required value was null.")
                        exportUri = uri
                        withContext(Dispatchers.IO) { modelStorageTask(factory, exportUri, exportFile) }
                        activity.contentResolver.update(exportUri!!, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
                dialog.dismiss()
                // The URI is kept for the viewer intent before exportUri is cleared, so the
                // finished file survives the cleanup.
                val shareUri = exportUri!!
                // The export is complete, so the cleanup below must not delete it
                exportUri = null
                try {
                        // The read grant lets the chosen viewer open the content URI. With no app
                        // for PDFs, startActivity throws ActivityNotFoundException, a
                        // RuntimeException, and the fallback sheet is shown instead.
                        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(shareUri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (_: RuntimeException) {
                        val sheet = InfoSheetDialog(activity, "Чертёж сохранён", R.drawable.ic_inspector_info)
                        // On API 29+ the sheet shows where the file lies in Downloads; below that
                        // the file exists only in the app cache, so the user is pointed to
                        // sharing.
                        sheet.addText(if (android.os.Build.VERSION.SDK_INT >= 29) "Загрузки / PERSPECTIVA AR / $fileName" else "Сохраните документ в нужную папку через «Поделиться».")
                        InfoSheetDialog.`styleActionButton$default`(sheet, "Поделиться", DialogCallbackAction(factory, shareUri, sheet, 4), 6)
                        sheet.showStatus("Закрыть")
                        sheet.show()
                }
        } catch (exception: CancellationException) {
                throw exception
        } catch (exception: Exception) {
                // Falls back to a generic retry text when the exception carries no message.
                ArSessionHelper.showErrorDialog(activity, "Чертёж не сохранён", exception.message ?: "Повторите попытку")
        } finally {
                dialog.dismiss()
                // Deletes a half-written MediaStore entry. Errors from the delete are swallowed so
                // they cannot replace the exception already being handled.
                exportUri?.let { try { activity.contentResolver.delete(it, null, null) } catch (_: Exception) {} }
        }
}

/** Builds the drawing of [model] and writes it to [file] as a PDF (ModelImportTask variant 1). */
private fun CoroutineScope.modelImportTask(
        model: MeasureState,
        file: File,
        items: ArrayList<Any>,
        options: GridOptions,
        pdfTitle: String
) {
        ModelImportTask(model, file, items, options, pdfTitle, null, 1).invoke(this, null)
}

/** Copies the finished PDF into the MediaStore entry [uri]. */
private fun modelStorageTask(factory: DialogFactory, uri: Uri?, file: File) {
        val activity = factory.activity as AppCompatActivity
        // Both a null uri (requireNotNull) and a null stream (error) throw, and the caller reports
        // either one through its error dialog.
        val output = activity.contentResolver.openOutputStream(requireNotNull(uri))
                ?: error("Cannot open $uri for writing")
        // use closes both streams even when copyTo fails partway.
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
}
