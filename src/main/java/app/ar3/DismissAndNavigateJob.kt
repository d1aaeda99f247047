package app.ar3

import android.content.Intent
import app.host.HostActivity
import app.host.LoadingDialog
import com.example.bim_inspector.MainActivity
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import app.viewer.ModelAxes
import app.viewer.ModelEntry

/**
 * Saves the scene, then closes the dialog and either runs onComplete or opens MainActivity and
 * closes this activity.
 */
suspend fun dismissAndNavigate(
    loadingDialog: LoadingDialog,
    onComplete: (() -> Unit)?,
    activity: HostActivity,
    keepButton: MaterialButton,
    selectNotKeepButton: MaterialButton,
    closeButton: MaterialButton,
    entry: ModelEntry,
    axes: ModelAxes,
) {
    // Cancellation is thrown again so coroutine cancellation is not shown as a save error.
    try {
        withContext(n6.a0_2.b) { SaveSceneWork(activity, entry, axes) }
        // Only dismissed once the save has finished. On failure the dialog stays open.
        loadingDialog.dismiss()
        when {
            onComplete != null -> onComplete()
            else -> {
                activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(603979776))
                activity.finish()
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // Buttons are enabled again and the dialog can be cancelled, so the user can retry or
        // leave after the error.
        for (b in listOf(keepButton, selectNotKeepButton, closeButton)) { b.isEnabled = true }
        loadingDialog.setCancelable(true)
        ModelAxisDialogs.showErrorDialog(activity, e)
    }
}
