/*
 * Holds a scope context together with the v_2 passed as lifecycle. The context's job, found under
 * JobKey.KEY, is cancelled if d is already m_2.DESTROYED at construction. It is also cancelled
 * whenever c runs while d compares at or below m_2.DESTROYED, and in that case the object first
 * passes itself to the lifecycle's f.
 */
package androidx.lifecycle;

import coroutines.ScopeContext;
import jobs.JobHandle;
import jobs.JobKey;
import jobs.JobScope;

public final class o_2 implements r_2, JobScope {
    public final v_2 b;
    public final ScopeContext c;

    public o_2(v_2 lifecycle, ScopeContext coroutineContext) {
        this.b = lifecycle;
        this.c = coroutineContext;
        if (lifecycle.d == m_2.DESTROYED) {
            JobHandle job = (JobHandle) coroutineContext.get(JobKey.KEY);
            if (job != null) {
                job.cancel(null);
            }
        }
    }

    @Override
    public final void c(t_2 source, l_2 event) {
        v_2 lifecycle = this.b;
        if (lifecycle.d.compareTo(m_2.DESTROYED) <= 0) {
            lifecycle.f(this);
            JobKey key = JobKey.KEY;
            JobHandle job = (JobHandle) this.c.get(key);
            if (job != null) {
                job.cancel(null);
            }
        }
    }

    @Override
    public final ScopeContext h() {
        return this.c;
    }
}
