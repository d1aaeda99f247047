package app.ar3;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.ifc.DialogDismissAction;
import app.ifc.IfcConvertTask;
import com.example.bim_inspector.ui.InputSyncContinuation;
import com.example.bim_inspector.ui.SettingsActivity;
import com.google.android.material.textfield.TextInputEditText;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

/**
 * Runs one of three actions chosen by type: 0 applies hidden and selected sets to a layer panel, 1
 * checks a link and starts a conversion, and any other value submits a key.
 */
public final class ActionTask implements d6.a_2 {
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
    public final Object b() {
        switch (this.type) {
            case 0:
                LayerPanel layerPanel = (LayerPanel) this.first;
                ModelRenderer modelRenderer = (ModelRenderer) this.second;
                String modelId = (String) this.third;
                Set hidden = (Set) this.fourth;
                Set selection = (Set) this.fifth;
                // Does nothing unless the panel still shows this renderer and model id, so a task
                // that arrives late cannot overwrite a newer model's state.
                if (layerPanel.modelHolder.b() == modelRenderer && e6.j.a(layerPanel.modelId, modelId)) {
                    modelRenderer.setHiddenIndices(hidden);
                    modelRenderer.setSelection(selection);
                    layerPanel.saveState();
                }
                return p5.h_2.a;
            case 1:
                TextInputEditText textInputEditText = (TextInputEditText) this.first;
                InfoSheetDialog infoSheetDialog = (InfoSheetDialog) this.second;
                ProgressBar progressBar = (ProgressBar) this.third;
                TextView textView = (TextView) this.fourth;
                ExportSession exportSession = (ExportSession) this.fifth;
                URL url;
                try {
                    String link = m6.g_2.a1(String.valueOf(textInputEditText.getText())).toString();
                    e6.j.e(link, "value");
                    // A malformed link becomes an IOException, so the catch below shows its
                    // message on the field.
                    try {
                        url = new URL(link);
                    } catch (Exception ex) {
                        throw new IOException("Введите полную ссылку https://…");
                    }
                    // Only HTTPS links with a host and without embedded credentials are accepted
                    boolean valid = false;
                    if (e6.j.a(url.getProtocol(), "https")) {
                        String host = url.getHost();
                        e6.j.d(host, "getHost(...)");
                        valid = !m6.g_2.J0(host) && url.getUserInfo() == null;
                    }
                    if (!valid) {
                        throw new IllegalArgumentException("Нужна HTTPS-ссылка без логина и пароля");
                    }
                } catch (Exception e) {
                    textInputEditText.setError(e.getMessage());
                    return p5.h_2.a;
                }
                // The input and action button are disabled before launching, so the same link
                // cannot start a second job while this one runs.
                textInputEditText.setEnabled(false);
                infoSheetDialog.actionButton.setEnabled(false);
                progressBar.setVisibility(0);
                progressBar.setIndeterminate(true);
                textView.setText("Получаем файл…");
                // The job is kept on the session and runs in the view model's scope, not the
                // dialog's.
                exportSession.job = n6.u_2.j(androidx.lifecycle.q0_2.a(exportSession.viewModel), null, new IfcConvertTask(infoSheetDialog, exportSession, textView, textInputEditText, progressBar, url, null), 3);
                return p5.h_2.a;
            default:
                TextInputEditText keyInput = (TextInputEditText) this.first;
                SettingsActivity.SettingsFragment settingsFragment = (SettingsActivity.SettingsFragment) this.second;
                InfoSheetDialog dialog = (InfoSheetDialog) this.third;
                LinearLayout linearLayout = (LinearLayout) this.fourth;
                TextInputEditText targetInput = (TextInputEditText) this.fifth;
                String key = m6.g_2.a1(String.valueOf(keyInput.getText())).toString();
                // When the check fails, only the field error is set and no sync is started.
                if (m6.g_2.J0(key)) {
                    keyInput.setError("Введите ключ");
                } else {
                    settingsFragment.startLicenseSync("Лицензия активирована", new DialogDismissAction(dialog, 9), new ViewStateUpdater(linearLayout, targetInput, dialog, 3), new InputSyncContinuation(key, targetInput, null));
                }
                return p5.h_2.a;
        }
    }
}
