/*
 * Returns one o_2 per v_2, cached in the lifecycle's AtomicReference a. The first caller builds
 * the scope from a new SupervisingJob joined with the immediate main dispatcher, and installs it
 * with compare-and-set so that concurrent callers all get the same instance. Only the thread that
 * installs the scope launches a kind-0 n_2 on it. Three static w0_2 instances are also held.
 */
package androidx.lifecycle;

import java.util.concurrent.atomic.AtomicReference;

import app.ar.SupportUtils;
import coroutines.ScopeContext;
import dispatching.PoolDispatcher;
import jobs.DispatcherRegistry;
import jobs.Launchers;
import jobs.SupervisingJob;
import mainloop.MainDispatcherHolder;

public abstract class q0_2 {
    public static final w0_2 a = new w0_2();
    public static final w0_2 b = new w0_2();
    public static final w0_2 c = new w0_2();

    public static final o_2 a(t_2 owner) {
        v_2 lifecycle = owner.f();
        AtomicReference scopeRef = lifecycle.a;
        while (true) {
            o_2 existing = (o_2) scopeRef.get();
            if (existing != null) {
                return existing;
            }
            SupervisingJob job = new SupervisingJob();
            PoolDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
            ScopeContext context = SupportUtils.joinContexts(job, MainDispatcherHolder.dispatcher.immediate);
            o_2 newScope = new o_2(lifecycle, context);
            // another thread may have installed a scope meanwhile; retry only while none is set
            do {
                // If the compare-and-set loses, the inner loop exits and the outer loop returns
                // the scope that won; the losing newScope is dropped without anything being
                // launched on it.
                if (scopeRef.compareAndSet(null, newScope)) {
                    PoolDispatcher dispatcher = DispatcherRegistry.defaultDispatcher;
                    // The n_2 captures newScope, and launch receives the immediate main
                    // dispatcher.
                    Launchers.launch(newScope, MainDispatcherHolder.dispatcher.immediate, new n_2(newScope, null, 0), 2);
                    return newScope;
                }
            } while (scopeRef.get() == null);
        }
    }
}
