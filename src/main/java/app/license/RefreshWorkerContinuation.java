package app.license;

import com.example.bim_inspector.licensing.LicenseRefreshWorker;

/** Continuation state of {@code LicenseRefreshWorker.doWork}. */
public final class RefreshWorkerContinuation extends v5.c_2 {
    public final LicenseRefreshWorker worker;
    public Object result;
    public int label;

    public RefreshWorkerContinuation(
            final LicenseRefreshWorker worker,
            final v5.c_2 continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object k(final Object value) {
        result = value;
        // Sets the sign bit of label, keeping the low bits, then re-enters doWork with this same
        // state object, not a new one.
        label |= Integer.MIN_VALUE;
        return worker.doWork(this);
    }
}
