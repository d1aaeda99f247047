/*
 * Deferred callback that acts only if the owner still reports index as its current session. It
 * then clears the owner's pendingCapture and hands an ElementRetryAction carrying tag and enabled
 * to owner.runOnUiThread. For a stale index it does nothing, and it always returns Unit.
 */
package app.ar3;

public final class DeferredAction implements kotlin.jvm.functions.Function0 {
    public final ElementAlignmentController owner;
    public final int index;
    public final String tag;
    public final boolean enabled;

    public DeferredAction(ElementAlignmentController owner, int index, String tag, boolean enabled) {
        this.owner = owner;
        this.index = index;
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        ElementAlignmentController owner = this.owner;
        int index = this.index;
        String tag = this.tag;
        boolean enabled = this.enabled;
        if (owner.isSessionCurrent(index)) {
            owner.pendingCapture = false;
            owner.runOnUiThread(index, new ElementRetryAction(owner, tag, enabled));
        }
        return kotlin.Unit.INSTANCE;
    }
}
