/*
 * Runs one of five dialog actions, chosen by kind, on four untyped values whose types kind
 * decides. Kind 0 closes a picker dialog and routes a picked Uri, a fallback or a new file picker.
 * Kind 1 activates a trial in the background and restores the dialog if that fails. Kinds 2 and 3
 * save crop offsets or a paper size to the preview panel's preferences. The default dispatches an
 * action key only with PRO access. Every branch returns Unit.INSTANCE.
 */
package app.ifc;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.LifecycleOwnerKt;

import app.ar3.CropOverlayView;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelAxisDialogs;
import app.ar3.PaperSize;
import app.license.LicenseActionContinuationKt;
import app.license.LicenseManager;
import app.previewpdf.PdfPreviewPanel;
import app.viewer.CallbackDispatcher;
import app.viewer.ServiceFactory;

import com.example.bim_inspector.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;

public final class DialogActionTask implements Function0 {
    /**
     * Picks the branch in invoke(); any value other than 0 to 3 takes the default branch.
     */
    public final int kind;

    /**
     * Untyped slots that invoke() casts by position according to kind, so the order in which they
     * are passed matters.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Always kind 4, so invoke() takes the default branch and needs the dialog first, activity
     * second, host third and the action key fourth.
     */
    public DialogActionTask(MainActivity activity, InfoSheetDialog dialog, CallbackDispatcher host, String action) {
        this.kind = 4;
        this.first = dialog;
        this.second = activity;
        this.third = host;
        this.fourth = action;
    }

    /**
     * The caller must pass objects matching the casts for that marker, or invoke() throws
     * ClassCastException.
     */
    public DialogActionTask(Object a, Object b, Object c, Object d, int marker) {
        this.kind = marker;
        this.first = a;
        this.second = b;
        this.third = c;
        this.fourth = d;
    }

    @Override
    public Object invoke() {
        // The meaning of the four stored values depends on kind.
        switch (this.kind) {
            case 0:
                InfoSheetDialog dlg = (InfoSheetDialog) this.first;
                Uri uri = (Uri) this.second;
                ConversionController host = (ConversionController) this.third;
                Function0 onEmpty = (Function0) this.fourth;
                dlg.dismiss();
                // A picked Uri wins. With no Uri, a non-null onEmpty runs instead. The picker
                // opens for any MIME type only when both are null.
                if (uri != null) {
                    host.onFilePicked(uri);
                } else if (onEmpty != null) {
                    onEmpty.invoke();
                } else {
                    host.pickerLauncher.launch(new String[]{"*/*"});
                }
                return Unit.INSTANCE;
            case 1:
                final InfoSheetDialog dialog = (InfoSheetDialog) this.first;
                final MainActivity activity = (MainActivity) this.second;
                final LicenseManager licenseManager = (LicenseManager) this.third;
                final ServiceFactory onSuccess = (ServiceFactory) this.fourth;

                final AppCompatButton btnPay = dialog.actionButton;
                // Button and cancelability are locked before the activation starts, so the dialog
                // cannot be tapped again or cancelled meanwhile.
                final CharSequence buttonText = btnPay.getText();
                btnPay.setEnabled(false);
                btnPay.setText("Активируем…");
                dialog.setCancelable(false);

                // The trial is activated on the IO dispatcher. Success closes the dialog and runs
                // onSuccess; a failure unlocks the dialog again and shows the error.
                Deferred activation = BuildersKt.async(LifecycleOwnerKt.getLifecycleScope(activity),
                        Dispatchers.getIO(), CoroutineStart.DEFAULT,
                        (scope, continuation) -> LicenseActionContinuationKt.activateTrial(licenseManager, continuation));
                // The handler can run on any thread, so UI work moves to the UI thread. A
                // CancellationException, as when the activity's lifecycle scope ends, leaves the
                // button locked and shows nothing.
                activation.invokeOnCompletion(cause -> {
                    activity.runOnUiThread(() -> {
                        if (cause == null) {
                            dialog.dismiss();
                            onSuccess.invoke();
                        } else if (!(cause instanceof CancellationException)) {
                            btnPay.setEnabled(true);
                            btnPay.setText(buttonText);
                            dialog.setCancelable(true);
                            // Falls back to cause.toString() when the exception has no message.
                            Toast.makeText(activity, cause.getMessage() != null ? cause.getMessage() : cause.toString(), Toast.LENGTH_LONG).show();
                        }
                    });
                    return Unit.INSTANCE;
                });

                return Unit.INSTANCE;
            case 2:
                PdfPreviewPanel panel = (PdfPreviewPanel) this.first;
                File file = (File) this.second;
                CropOverlayView cropOverlay = (CropOverlayView) this.third;
                // Crop offsets are saved under the file name plus "-x" and "-y", so plan.pdf gives
                // keys plan.pdf-x and plan.pdf-y and each file keeps its own crop.
                Dialog dialog2 = (Dialog) this.fourth;
                ((SharedPreferences) panel.prefs).edit()
                        .putFloat(file.getName() + "-x", cropOverlay.getCrop().cropX)
                        .putFloat(file.getName() + "-y", cropOverlay.getCrop().cropY)
                        .apply();
                dialog2.dismiss();
                panel.showFrameDialog();
                return Unit.INSTANCE;
            case 3:
                PdfPreviewPanel panel3 = (PdfPreviewPanel) this.first;
                PaperSize size = (PaperSize) this.second;
                final Ref.ObjectRef holder = (Ref.ObjectRef) this.third;
                ArrayList buttons = (ArrayList) this.fourth;
                // The chosen size is set on the panel and stored under "paper" as its enum
                // constant name.
                panel3.paperSize = size;
                ((SharedPreferences) panel3.prefs).edit().putString("paper", size.name()).apply();
                PdfPreviewPanel.highlightPaperButtons(buttons, panel3);
                ((Function0) holder.element).invoke();
                panel3.updateFrameToggle();
                return Unit.INSTANCE;
            default:
                MainActivity ctx = (MainActivity) this.second;
                InfoSheetDialog dlgFix = (InfoSheetDialog) this.first;
                CallbackDispatcher hostFix = (CallbackDispatcher) this.third;
                String key = (String) this.fourth;
                // Without PRO access the pro-feature dialog opens, this dialog stays open
                // and nothing is dispatched.
                if (new LicenseManager(ctx).getLicenseStatus().getHasProAccess()) {
                    dlgFix.dismiss();
                    // The key is dispatched with TRUE only after this dialog has been dismissed.
                    hostFix.invoke(key, Boolean.TRUE);
                } else {
                    ModelAxisDialogs.showProFeatureDialog(ctx, "Восстановление места", false);
                }
                return Unit.INSTANCE;
        }
    }
}
