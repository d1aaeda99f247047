/*
 * Saves the scene on the IO dispatcher, then dismisses the loading dialog and either runs the
 * given callback or opens MainActivity and finishes the activity. If the save fails, the dialog's
 * buttons are enabled again and an error is shown.
 */
package app.ar3

import android.app.Dialog
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.example.bim_inspector.MainActivity
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.viewer.ModelAxes
import app.viewer.ModelEntry

suspend fun dismissAndNavigate(
    loadingDialog: Dialog,
    onComplete: (() -> Unit)?,
    activity: AppCompatActivity,
    keepButton: MaterialButton,
    selectNotKeepButton: MaterialButton,
    closeButton: MaterialButton,
    entry: ModelEntry,
    axes: ModelAxes,
) {
    try {
        // The save runs inside withContext(Dispatchers.IO), so the caller's dispatcher is not
        // blocked, and the dialog is dismissed only after the save returns.
        withContext(Dispatchers.IO) { SaveSceneWork(activity, entry, axes, null, 1).invokeSuspend(Unit) }
        loadingDialog.dismiss()
        // A non-null onComplete replaces the navigation entirely, so the activity is left open.
        when {
            onComplete != null -> onComplete()
            else -> {
                activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(603979776))
                activity.finish()
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Cancellation was rethrown just above, so only real failures reach this point and make
        // the dialog usable again.
        for (b in listOf(keepButton, selectNotKeepButton, closeButton)) { b.isEnabled = true }
        loadingDialog.setCancelable(true)
        ModelAxisDialogs.showAxisChangeError(activity, e)
    }
}
