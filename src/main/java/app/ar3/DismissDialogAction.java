/*
 * Deletes one measurement from the PlanPanel's measure tool and closes the dialog. A negative
 * index clears the anchor point; any other index removes that segment. Drag, pending and snap
 * state are reset, the history handler is notified and the view is redrawn.
 */
package app.ar3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DismissDialogAction implements Function0 {
    public final PlanPanel owner;
    public final int index;
    public final InfoSheetDialog dialog;

    public DismissDialogAction(PlanPanel planPanel, int i, InfoSheetDialog infoSheetDialog) {
        this.owner = planPanel;
        this.index = i;
        this.dialog = infoSheetDialog;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MeasureTool measurements$app_release = this.owner.modelView.getMeasurements$app_release();
        measurements$app_release.stopDrag();
        measurements$app_release.version++;
        measurements$app_release.pendingResult.set(null);
        int i = this.index;
        if (i < 0) {
            measurements$app_release.anchorPoint = null;
        } else {
            // An index at or past the segment count throws here, before the dialog is dismissed.
            Object removeAt = measurements$app_release.segments.remove(i);
            Intrinsics.checkNotNullExpressionValue(removeAt, "removeAt(...)");
        }
        measurements$app_release.snapResult = null;
        measurements$app_release.historyHandler.invoke();
        measurements$app_release.view.invalidate();
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
