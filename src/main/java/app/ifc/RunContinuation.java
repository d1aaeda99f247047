package app.ifc;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds confirmGlb's saved locals between resumptions, because invokeSuspend re-enters it with a null first
 * argument.
 */
public final class RunContinuation extends ContinuationImpl {

    public final GlbDownloader owner;
    public PendingConversion state;
    public int firstSaved;
    public int secondSaved;
    public Object result;
    public int flags;

    public RunContinuation(GlbDownloader owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the continuation as resumed before re-entering the suspend function.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.confirmGlb(null, this);
    }
}
