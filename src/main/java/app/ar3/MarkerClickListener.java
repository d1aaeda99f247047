/*
 * Click handler for plan-panel controls selected by an action code: 0 toggles the section lock for
 * the current projection, 1 resets the view, and any other code shows an explanatory dialog about
 * the camera position and QR-marker discrepancy. Locking needs an active license and stores the
 * current section height keyed by projection, then refreshes the view; unlocking removes that
 * stored value and refreshes.
 */
package app.ar3;

import android.content.Context;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.license.LicenseManager;

public final class MarkerClickListener implements View.OnClickListener {
    public final int action;
    public final PlanPanel host;

    public MarkerClickListener(PlanPanel planPanel, int action) {
        this.action = action;
        this.host = planPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ModelView modelView = this.host.modelView;
                // Unlocking only removes the stored offset for the current projection; other
                // projections keep theirs.
                if (modelView.getSectionLocked()) {
                    modelView.sectionOffsets.remove(modelView.getProjection());
                } else {
                    Context context = modelView.getContext();
                    // Without an active license a pro-feature dialog is shown and nothing changes,
                    // not even a refresh.
                    if (!new LicenseManager(context).getLicenseStatus().active) {
                        ModelAxisDialogs.showProFeatureDialog(context, "Фиксация среза", false);
                        return;
                    }
                    PlanFrameState planFrameState = modelView.renderer.frameState;
                    MeasureState measureState;
                    // The height comes from the current frame's view state if a frame exists,
                    // otherwise from a freshly created one; if none can be created the click does
                    // nothing. Since Math.abs of NaN fails the bound check, NaN also falls back.
                    if (planFrameState != null) {
                        measureState = planFrameState.view;
                    } else {
                        measureState = modelView.createViewState();
                        if (measureState == null) {
                            return;
                        }
                    }
                    // A non-finite offset falls back to the value at the active index
                    modelView.sectionOffsets.put(modelView.getProjection(), Float.valueOf(Math.abs(measureState.sectionHeight) <= Float.MAX_VALUE ? measureState.sectionHeight : measureState.defaults[measureState.depthAxis()]));
                }
                // Runs after both lock and unlock so the view redraws with the new section state.
                modelView.refresh(true);
                return;
            case 1:
                this.host.modelView.resetView();
                return;
            default:
                PlanPanel planPanel = this.host;
                // Informational dialog with a single dismiss button that has no listener.
                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(planPanel.activity);
                alertBuilder.setTitle("Положение на плане");
                alertBuilder.setMessage("Камера показана в системе координат модели. При ручном размещении её положение приблизительное.\n\nПосле QR-засечки показано максимальное расхождение точек модели и сохранённых положений маркеров. Это не текущая абсолютная погрешность: камера не наблюдает маркеры постоянно. Для проверки дрейфа повторите засечку. QR-маркеры отображаются только на плане.");
                alertBuilder.setPositiveButton("Понятно", null);
                alertBuilder.show();
                return;
        }
    }
}
