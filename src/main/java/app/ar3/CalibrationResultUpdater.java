/*
 * Runs after a QR calibration to apply its result to the placement screen, but only while the
 * screen is still in CALIBRATION mode. It leaves QR mode, writes a status line, and ticks the
 * ignore-height checkbox when the result marks height as unreliable. When asked to, it also opens
 * a panel explaining that the height was kept, with one button to adjust it and one to postpone.
 */
package app.ar3;

import android.content.res.ColorStateList;
import android.view.ViewGroup;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;

import app.qr.ArPoseResult;
import app.viewer.ActionClickListener;

/**
 * Обновление UI после QR-калибровки.
 * Выходит из режима QR, обновляет инструкцию и при необходимости показывает диалог по высоте.
 */
public final class CalibrationResultUpdater implements Runnable {
    public final ARPlacementActivity activity;
    public final boolean positionUpdated;
    public final ArrayList measurements;
    public final ArPoseResult result;
    public final boolean showHeightDialog;

    public CalibrationResultUpdater(ARPlacementActivity activity, boolean positionUpdated,
                                    ArrayList measurements, ArPoseResult result,
                                    boolean showHeightDialog) {
        this.activity = activity;
        this.positionUpdated = positionUpdated;
        this.measurements = measurements;
        this.result = result;
        this.showHeightDialog = showHeightDialog;
    }

    @Override public final void run() {
        // Пользователь мог уже выйти из режима калибровки
        if (activity.mode != PlacementMode.CALIBRATION) return;
        activity.exitQrMode();
        // Without a position update, the status shows the marker count and the residual error
        // ×1000 with no decimals. For example, 3 measurements and error 0.0124 give "3 меток ·
        // невязка 12 мм"; the count is concatenated into the pattern, and only %.0f is a
        // placeholder.
        activity.tvInstruction.setText(positionUpdated
                ? "Положение уточнено · направление сохранено"
                : String.format("QR-привязка · " + measurements.size()
                + " меток · невязка %.0f мм", result.error * 1000));
        // Only ever sets the box; a reliable height does not clear an already checked box.
        if (!result.heightReliable) {
            ((MaterialCheckBox) activity.findViewById(R.id.qr_ignore_height)).setChecked(true);
        }

        if (showHeightDialog) {
            // Falls back to a fixed reason when the result carries none.
            String reason = result.heightReason != null
                    ? result.heightReason : "Высоты меток не согласованы";
            ActivityValueProvider heightAction = new ActivityValueProvider(activity, 10);
            ArPanel dialog = new ArPanel(activity, 62);
            // The panel body joins the reason with fixed guidance text; the two buttons are
            // appended below it in the order added.
            ViewGroup stack = ArSessionHelper.createPanelContent(activity,
                    "Высота модели сохранена", reason + ".\n\nQR уточнили положение в плане. "
                    + "Высота автоматически не изменена; флажок «Не учитывать высоту» включён. "
                    + "Подстройте её по известной поверхности. Это не высотная калибровка.");
            MaterialButton adjust = new MaterialButton(activity, null);
            adjust.setText("Подстроить высоту");
            adjust.setAllCaps(false);
            adjust.setBackgroundTintList(ColorStateList.valueOf(0xFF202329));
            adjust.setTextColor(0xFFFFFFFF);
            // Both buttons act through the panel they belong to; this one also receives
            // heightAction.
            adjust.setOnClickListener(new ActionClickListener(dialog, 3, heightAction));
            stack.addView(adjust);
            MaterialButton skip = new MaterialButton(activity, null);
            skip.setText("Позже");
            skip.setAllCaps(false);
            skip.setBackgroundTintList(ColorStateList.valueOf(0xFFE2E9F3));
            skip.setTextColor(0xFF202329);
            skip.setOnClickListener(new PanelClickListener2(dialog, 1));
            stack.addView(skip);
            dialog.setContent(stack);
            dialog.show();
        }
    }
}
