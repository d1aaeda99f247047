/*
 * Handles a dialog being cancelled, with kind choosing what happens to target. Kinds 1 and 3 and
 * the default cancel a coroutine Job if one is present, and kind 1 also disconnects a stored HTTP
 * connection. Kind 0 stops a conversion, kind 2 finishes the plan activity, and kind 4 posts a
 * CallbackTask to the activity's window.
 */
package app.ifc;

import android.content.DialogInterface;

import app.ar3.CallbackTask;
import app.ar3.ExportSession;
import app.previewpdf.PdfPreviewPanel;
import app.update.UpdateNotifier;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ModelPlanActivity;

import java.net.HttpURLConnection;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The type of target depends on kind.
        switch (this.kind) {
            case 0:
                ((ConversionController) this.target).cancelConversion();
                return;
            case 1:
                ExportSession session = (ExportSession) this.target;
                Job job = session.job;
                if (job != null) {
                    job.cancel(null);
                }
                // getAndSet(null) takes the connection and empties its slot together, so a later
                // cancel finds null and skips disconnect.
                HttpURLConnection uc = (HttpURLConnection) session.connection.getAndSet(null);
                if (uc != null) {
                    uc.disconnect();
                }
                return;
            case 2:
                ((ModelPlanActivity) this.target).finish();
                return;
            case 3:
                Ref.ObjectRef state = (Ref.ObjectRef) this.target;
                Job applyJob = (Job) state.element;
                // A null state.element is skipped, so cancelling before the job exists does nothing.
                if (applyJob != null) {
                    applyJob.cancel(null);
                }
                return;
            case 4:
                PdfPreviewPanel panel = (PdfPreviewPanel) this.target;
                ((MainActivity) panel.activity).getWindow().getDecorView().post(new CallbackTask(panel, 1));
                return;
            // Every kind other than 0 to 4 lands here and treats target as an UpdateNotifier.
            default:
                UpdateNotifier notifier = (UpdateNotifier) this.target;
                Job downloadJob = notifier.scope;
                if (downloadJob != null) {
                    downloadJob.cancel(null);
                }
                return;
        }
    }
}
