/*
 * Suspension state for LicenseRefreshWorker.doWork: it holds the worker, the last resumed value
 * and the state label, and on resumption calls doWork again with itself as the continuation.
 */
package app.license;

import com.example.bim_inspector.licensing.LicenseRefreshWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state of {@code LicenseRefreshWorker.doWork}. */
public final class RefreshWorkerContinuation extends ContinuationImpl {
    public final LicenseRefreshWorker worker;
    public Object result;
    public int label;

    public RefreshWorkerContinuation(
            final LicenseRefreshWorker worker,
            final Continuation continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(final Object value) {
        result = value;
        label |= Integer.MIN_VALUE;
        return worker.doWork(this);
    }
}
