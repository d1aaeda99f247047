package app.ifc;

/**
 * Holds confirmGlb's saved locals between resumptions, because k re-enters it with a null first
 * argument.
 */
public final class RunContinuation extends v5.c_2 {

    public final GlbDownloader owner;
    public PendingConversion state;
    public int firstSaved;
    public int secondSaved;
    public Object result;
    public int flags;

    public RunContinuation(GlbDownloader owner, v5.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object k(Object result) {
        this.result = result;
        // Marks the continuation as resumed before re-entering the suspend function.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.confirmGlb(null, this);
    }
}
