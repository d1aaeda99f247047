/*
 * Long-press handler whose kind selects the target and action. Kind 0 starts a cloud capture on
 * the placement activity. Kind 1 runs a state update through the activity's layer panel. Any other
 * kind opens the PDF frame dialog.
 */
package app.ar3;

import android.view.View;
import app.previewpdf.PdfPreviewPanel;
import com.example.bim_inspector.ui.ARPlacementActivity;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int kind;
    public final Object target;

    public LongClickHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View v) {
        LayerPanel layerPanel;
        switch (this.kind) {
            case 0:
                ARPlacementActivity aRPlacementActivity = (ARPlacementActivity) this.target;
                // Returns false, leaving the long press unconsumed, until a target has been found
                // and the model has been placed.
                if (!aRPlacementActivity.targetFound || !aRPlacementActivity.modelPlaced) {
                    return false;
                }
                aRPlacementActivity.startCloudCapture();
                return true;
            case 1:
                layerPanel = ((ARPlacementActivity) this.target).modelBinder;
                ModelRenderer modelRenderer = (ModelRenderer) layerPanel.modelHolder.invoke();
                // The long press is consumed even when no renderer is currently available.
                if (modelRenderer != null) {
                    layerPanel.runTask.invoke(new StateUpdater(modelRenderer, layerPanel));
                }
                return true;
            default:
                PdfPreviewPanel pdfPreviewPanel = (PdfPreviewPanel) this.target;
                // The press is still consumed while the panel is busy or has no frame files, but
                // no dialog opens.
                if (pdfPreviewPanel.active || pdfPreviewPanel.listFrameFiles().isEmpty()) {
                    return true;
                }
                pdfPreviewPanel.showFrameDialog();
                return true;
        }
    }
}
