package app.license;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state of {@code LicenseManager.runOnBackground}. */
public final class RefreshContinuation extends ContinuationImpl {
    public final LicenseManager owner;
    public Object result;
    public int label;

    public RefreshContinuation(
            final LicenseManager owner,
            final Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        result = value;
        // Sets the sign bit of label, keeping the low bits, then re-enters runOnBackground with
        // this same state object.
        label |= Integer.MIN_VALUE;
        // LicenseManager.runOnBackground (its LicenseBackgroundTask body absent, no callers) was
        // removed, so nothing creates this state object any more.
        throw new IllegalStateException("LicenseManager.runOnBackground was removed");
    }
}
