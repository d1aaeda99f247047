/*
 * Runnable that calls updateButtons on its PreviewToolbar when run; kind selects a switch branch,
 * but every value ends in that same call.
 */
package app.ar3;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final PreviewToolbar target;

    public DeferredRunnable(PreviewToolbar target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.updateButtons();
                return;
            default:
                this.target.updateButtons();
                return;
        }
    }
}
