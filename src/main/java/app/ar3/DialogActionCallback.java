package app.ar3;

import android.app.Dialog;

import com.example.bim_inspector.ui.ARPlacementActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Dialog action callback. Both kinds dismiss the dialog first: kind 0 then enters QR mode, and any
 * other kind publishes the scene elements. It always returns Unit.INSTANCE.
 */
public final class DialogActionCallback implements Function0 {
    public final int kind;
    public final InfoSheetDialog dialog;
    public final ARPlacementActivity activity;

    public DialogActionCallback(InfoSheetDialog dialog, ARPlacementActivity activity, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit result = Unit.INSTANCE;
        ARPlacementActivity activity = this.activity;
        Dialog dialog = this.dialog;
        switch (kind) {
            case 0:
                int i = ARPlacementActivity.DEFAULT_INDEX;
                dialog.dismiss();
                activity.enterQrMode();
                return result;
            default:
                int j = ARPlacementActivity.DEFAULT_INDEX;
                dialog.dismiss();
                activity.publishSceneElements();
                return result;
        }
    }
}
