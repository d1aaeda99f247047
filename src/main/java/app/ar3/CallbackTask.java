/*
 * Runnable that calls showFrameDialog on the captured PdfPreviewPanel when run; both switch
 * branches call the same method, so the action code does not change the outcome.
 */
package app.ar3;

import app.previewpdf.PdfPreviewPanel;

public final class CallbackTask implements Runnable {
    public final int action;
    public final PdfPreviewPanel owner;

    public CallbackTask(PdfPreviewPanel pdfPreviewPanel, int v) {
        this.action = v;
        this.owner = pdfPreviewPanel;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                owner.showFrameDialog();
                break;
            default:
                owner.showFrameDialog();
                break;
        }
    }
}
