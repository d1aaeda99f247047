/*
 * Delivers one surface hit to the preview panel, but only if the model, level and timestamp it
 * captured still pass PreviewToolbar.isStillCurrent. A stale task, or one whose hit is null, does
 * nothing when run.
 */
package app.ar3;

public final class RenderTask implements Runnable {
   public final SurfaceHit payload;
   public final PreviewToolbar renderer;
   public final ModelRenderer target;
   public final int level;
   public final long timestamp;

   public RenderTask(SurfaceHit result, PreviewToolbar arDeployController, ModelRenderer model, int session, long timestamp) {
      this.payload = result;
      this.renderer = arDeployController;
      this.target = model;
      this.level = session;
      this.timestamp = timestamp;
   }

   @Override
   public final void run() {
      boolean stillCurrent = PreviewToolbar.isStillCurrent(this.renderer, this.target, this.level, this.timestamp);
      if (stillCurrent) {
         SurfaceHit hit = this.payload;
         if (hit != null) {
            // The hit's index and point are passed on together with the model the task was created
            // for.
            this.renderer.panel.onElementSelected(this.target, hit.index, hit.point);
         }
      }
   }
}
