/*
 * Bundles five untyped captured values and a type code into one no-argument callback whose invoke
 * picks a branch by type. Type 0 applies hidden and isolated index sets to a renderer and saves
 * the panel's preferences, but only while the panel still shows that renderer and model id. Type 1
 * checks a typed link, locks the dialog controls and starts a download coroutine that is stored on
 * the export session. Any other type reads a key and, when it is not blank, starts a license sync
 * through the settings fragment. Callers must pass the values in the order the chosen branch casts
 * them.
 */
package app.ar3;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.ifc.DialogDismissAction;
import app.ifc.IfcConvertTask;
import app.license.LicenseManager;
import com.example.bim_inspector.ui.InputSyncContinuationKt;
import com.example.bim_inspector.ui.SettingsActivity;
import com.google.android.material.textfield.TextInputEditText;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class ActionTask implements Function0 {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public ActionTask(Object first, Object second, Object third, Object fourth, Object fifth, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke() {
        // Each branch casts first to fifth to different types, so a type code paired with the
        // wrong set of values fails with a ClassCastException when invoke runs.
        switch (this.type) {
            case 0:
                LayerPanel layerPanel = (LayerPanel) this.first;
                ModelRenderer modelRenderer = (ModelRenderer) this.second;
                String modelId = (String) this.third;
                Set hidden = (Set) this.fourth;
                Set selection = (Set) this.fifth;
                // The identity check on the holder's current renderer and the id comparison drop a
                // stale callback: if another model was opened after this task was queued, nothing
                // is applied or saved.
                if (layerPanel.modelHolder.invoke() == modelRenderer && Intrinsics.areEqual(layerPanel.modelId, modelId)) {
                    modelRenderer.setHiddenIndices(hidden);
                    modelRenderer.setIsolatedIndices(selection);
                    layerPanel.persistPrefs();
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                TextInputEditText textInputEditText = (TextInputEditText) this.first;
                InfoSheetDialog infoSheetDialog = (InfoSheetDialog) this.second;
                ProgressBar progressBar = (ProgressBar) this.third;
                TextView textView = (TextView) this.fourth;
                ExportSession exportSession = (ExportSession) this.fifth;
                URL url;
                try {
                    // String.valueOf turns a null Editable into the text "null", which then fails
                    // URL parsing below; surrounding whitespace is trimmed before parsing.
                    String link = StringsKt.trim((CharSequence) String.valueOf(textInputEditText.getText())).toString();
                    Intrinsics.checkNotNullParameter(link, "value");
                    try {
                        url = new URL(link);
                    } catch (Exception ex) {
                        // Any parse failure, such as a link typed without its scheme, is reported
                        // with one fixed message instead of the parser's own text.
                        throw new IOException("Введите полную ссылку https://…");
                    }
                    // Only HTTPS links with a host and without embedded credentials are accepted
                    boolean valid = false;
                    if (Intrinsics.areEqual(url.getProtocol(), "https")) {
                        String host = url.getHost();
                        Intrinsics.checkNotNullExpressionValue(host, "getHost(...)");
                        // A link with a user:password part before the host has non-null user info
                        // and is rejected, as is one whose host is empty or only spaces.
                        valid = !StringsKt.isBlank(host) && url.getUserInfo() == null;
                    }
                    if (!valid) {
                        throw new IllegalArgumentException("Нужна HTTPS-ссылка без логина и пароля");
                    }
                } catch (Exception e) {
                    // Parse failures and rule failures both land here; the message is shown on the
                    // input field and the method returns without touching the dialog, so the user
                    // can edit and try again.
                    textInputEditText.setError(e.getMessage());
                    return kotlin.Unit.INSTANCE;
                }
                // The input and the action button are disabled before the launch so a second tap
                // cannot start another download while this one runs; the progress bar becomes
                // visible and indeterminate.
                textInputEditText.setEnabled(false);
                infoSheetDialog.actionButton.setEnabled(false);
                progressBar.setVisibility(0);
                progressBar.setIndeterminate(true);
                textView.setText("Получаем файл…");
                // The job is kept on the session and runs in the activity's lifecycle scope, not
                // the dialog's.
                IfcConvertTask download = new IfcConvertTask(infoSheetDialog, exportSession, textView, textInputEditText, progressBar, url);
                // The returned Job overwrites exportSession.job, replacing any earlier reference
                // held there.
                exportSession.job = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(exportSession.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> download.invoke((CoroutineScope) scope, (Continuation) continuation));
                return kotlin.Unit.INSTANCE;
            default:
                TextInputEditText keyInput = (TextInputEditText) this.first;
                SettingsActivity.SettingsFragment settingsFragment = (SettingsActivity.SettingsFragment) this.second;
                InfoSheetDialog dialog = (InfoSheetDialog) this.third;
                LinearLayout linearLayout = (LinearLayout) this.fourth;
                TextInputEditText targetInput = (TextInputEditText) this.fifth;
                // A key of only whitespace counts as blank and just sets an error on the field.
                String key = StringsKt.trim((CharSequence) String.valueOf(keyInput.getText())).toString();
                if (StringsKt.isBlank(key)) {
                    keyInput.setError("Введите ключ");
                } else {
                    // The fragment runs the sync with a success message, a dismiss action for the
                    // dialog and a view updater; the lambda hands the trimmed key and the target
                    // field to syncInput together with the LicenseManager the fragment supplies.
                    settingsFragment.startLicenseSync("Лицензия активирована", new DialogDismissAction(dialog, 9), new ViewStateUpdater(linearLayout, targetInput, dialog, 3),
                            (manager, continuation) -> InputSyncContinuationKt.syncInput((LicenseManager) manager, key, targetInput, (Continuation) continuation));
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
