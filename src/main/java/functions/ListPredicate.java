package functions;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;

/** True for a WeakReference whose referent has been collected (kind 8), for removeAll. */
public final class ListPredicate implements Function1<Object, Boolean> {
    public final int kind;

    public ListPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public Boolean invoke(Object item) {
        return ((WeakReference<?>) item).get() == null;
    }
}
