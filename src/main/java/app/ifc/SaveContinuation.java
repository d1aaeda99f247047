package app.ifc;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps downloadGlb's working values across resumptions, because invokeSuspend re-enters it with null
 * arguments and the values must come from these fields.
 */
public final class SaveContinuation extends ContinuationImpl {

    public PendingConversion state;
    public File tempFile;
    public File outputFile;
    public String fileName;
    public int savedInt;
    public Object result;
    public int flags;

    public SaveContinuation(GlbDownloader owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Marks the continuation as resumed before re-entering the suspend function.
        this.flags |= Integer.MIN_VALUE;
        return this.owner.downloadGlb(null, null, null, this);
    }

    /**
     * Declared after the constructor but assigned in it, which Java allows for a final field.
     */
    public final GlbDownloader owner;
}
