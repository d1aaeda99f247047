/*
 * Runnable that captures its arguments when constructed and passes them unchanged to
 * SelectionRunner.start when run. It lets that call be posted to another thread or queue. The
 * values used are those captured when the task was created, not the state at the time it runs.
 */
package app.ar3;

import java.util.List;


public final class ModelLoadTask2 implements Runnable {
    public final PreviewToolbar viewModel;
    public final List points;
    public final ModelRenderer listener;
    public final int index;
    public final long timestamp;
    public final float scaleX;
    public final float scaleY;

    public ModelLoadTask2(PreviewToolbar previewToolbar, List list, ModelRenderer modelRenderer, int i, long j, float f, float f2) {
        this.viewModel = previewToolbar;
        this.points = list;
        this.listener = modelRenderer;
        this.index = i;
        this.timestamp = j;
        this.scaleX = f;
        this.scaleY = f2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PreviewToolbar previewToolbar = this.viewModel;
        SelectionRunner.start(previewToolbar, this.points, this.listener, this.index, this.timestamp, this.scaleX, this.scaleY);
    }
}
