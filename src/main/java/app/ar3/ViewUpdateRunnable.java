/*
 * Runnable that applies one of two model visibility actions if the toolbar still shows the given
 * renderer, then posts a DeferredRunnable to the toolbar's surface.
 */
package app.ar3;

public final class ViewUpdateRunnable implements Runnable {
    public final int kind;
    public final PreviewToolbar owner;
    public final ModelRenderer target;

    public ViewUpdateRunnable(PreviewToolbar previewToolbar, ModelRenderer modelRenderer, int i) {
        this.kind = i;
        this.owner = previewToolbar;
        this.target = modelRenderer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PreviewToolbar controller = this.owner;
                ModelRenderer renderer = this.target;
                // Only act if this renderer is still the one shown
                if (controller.renderer() != renderer) {
                    return;
                }

                // A null selection is treated as empty, which leaves the hidden set unchanged.
                java.util.Set selected = renderer.selection != null ? renderer.selection : java.util.Collections.emptySet();
                // Shows or hides the selection as a group: with hidden {1, 2} and selection {2,
                // 3}, it gives {1} when allVisibleHidden is true and {1, 2, 3} otherwise.
                renderer.hiddenIds = renderer.allVisibleHidden() ? kotlin.collections.SetsKt.minus(renderer.hiddenIds, (Iterable) selected) : kotlin.collections.SetsKt.plus(renderer.hiddenIds, (Iterable) selected);
                renderer.dirty = true;
                Runnable update = new DeferredRunnable(controller, 1);
                controller.surface.post(update);
                break;
            default:
                PreviewToolbar toolbar = this.owner;
                ModelRenderer modelRenderer = this.target;
                // Same guard as kind 0: a renderer that is no longer shown is left untouched.
                if (toolbar.renderer() != modelRenderer) {
                    return;
                }

                modelRenderer.toggleIsolation();
                Runnable refresh = new DeferredRunnable(toolbar, 0);
                toolbar.surface.post(refresh);
                break;
        }
    }
}
