package app.ifc;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.lifecycle.i0_2;
import androidx.lifecycle.q0_2;

import app.ar3.CropOverlayView;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelAxisDialogs;
import app.ar3.PaperSize;
import app.license.LicenseManager;
import app.previewpdf.PdfPreviewPanel;
import app.viewer.CallbackDispatcher;
import app.viewer.ServiceFactory;

import com.example.bim_inspector.MainActivity;

import java.io.File;
import java.util.ArrayList;

import n6.u_2;

public final class DialogActionTask implements d6.a_2 {
    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Always kind 4, so b() takes the default branch and needs the dialog first, activity second,
     * host third and the action key fourth.
     */
    public DialogActionTask(MainActivity activity, InfoSheetDialog dialog, CallbackDispatcher host, String action) {
        this.kind = 4;
        this.first = dialog;
        this.second = activity;
        this.third = host;
        this.fourth = action;
    }

    /**
     * The caller must pass objects matching the casts for that marker, or b() throws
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
    public Object b() {
        // The meaning of the four stored values depends on kind.
        switch (this.kind) {
            case 0:
                InfoSheetDialog dlg = (InfoSheetDialog) this.first;
                Uri uri = (Uri) this.second;
                ConversionController host = (ConversionController) this.third;
                d6.a_2 onEmpty = (d6.a_2) this.fourth;
                dlg.dismiss();
                if (uri != null) {
                    host.onFilePicked(uri);
                } else if (onEmpty != null) {
                    onEmpty.b();
                } else {
                    host.pickerLauncher.o0(new String[]{"*/*"});
                }
                return p5.h_2.a;
            case 1:
                InfoSheetDialog dialog = (InfoSheetDialog) this.first;
                MainActivity activity = (MainActivity) this.second;
                LicenseManager licenseManager = (LicenseManager) this.third;
                ServiceFactory onSuccess = (ServiceFactory) this.fourth;

                final n.p_2 btnPay = dialog.actionButton;
                // Button and cancelability are locked before i0_2 goes to u_2.j, so the dialog
                // cannot be tapped again or cancelled meanwhile.
                btnPay.setEnabled(false);
                btnPay.setText("Активируем…");
                dialog.setCancelable(false);

                i0_2 coroutine = new i0_2(licenseManager, dialog, activity, onSuccess, null, 1);
                u_2.j(q0_2.a(activity), null, coroutine, 3);

                return p5.h_2.a;
            case 2:
                PdfPreviewPanel panel = (PdfPreviewPanel) this.first;
                File file = (File) this.second;
                CropOverlayView cropOverlay = (CropOverlayView) this.third;
                Dialog dialog2 = (Dialog) this.fourth;
                ((SharedPreferences) panel.prefs).edit()
                        .putFloat(file.getName() + "-x", cropOverlay.getCrop().x)
                        .putFloat(file.getName() + "-y", cropOverlay.getCrop().y)
                        .apply();
                dialog2.dismiss();
                panel.showFrameDialog();
                return p5.h_2.a;
            case 3:
                PdfPreviewPanel panel3 = (PdfPreviewPanel) this.first;
                PaperSize size = (PaperSize) this.second;
                final e6.s_2 holder = (e6.s_2) this.third;
                ArrayList buttons = (ArrayList) this.fourth;
                panel3.paperSize = size;
                ((SharedPreferences) panel3.prefs).edit().putString("paper", size.name()).apply();
                PdfPreviewPanel.highlightPaperButtons(buttons, panel3);
                ((d6.a_2) holder.c).b();
                panel3.refreshFrameToggle();
                return p5.h_2.a;
            default:
                MainActivity ctx = (MainActivity) this.second;
                InfoSheetDialog dlgFix = (InfoSheetDialog) this.first;
                CallbackDispatcher hostFix = (CallbackDispatcher) this.third;
                String key = (String) this.fourth;
                // Without an active license the pro-feature dialog opens, this dialog stays open
                // and nothing is dispatched.
                if (new LicenseManager(ctx).getLicenseStatus().isActive()) {
                    dlgFix.dismiss();
                    hostFix.dispatch(key, Boolean.TRUE);
                } else {
                    ModelAxisDialogs.showProFeatureDialog(ctx, "Восстановление места", false);
                }
                return p5.h_2.a;
        }
    }
}
