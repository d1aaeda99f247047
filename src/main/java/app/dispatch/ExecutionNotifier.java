/*
 * Reacts to b by queuing a kind-0 TaskRunnable on the stored executor. That runnable cancels the
 * given id in every scheduler and then schedules eligible work from the database again.
 */
package app.dispatch;

import androidx.work.impl.WorkDatabase;

import app.content.a_2;
import app.ar.j;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionNotifier implements d2.c_2 {

    public final Executor executor;
    public final List schedulers;
    public final a_2 configuration;
    public final WorkDatabase workDatabase;

    public ExecutionNotifier(
            Executor executor,
            List list,
            a_2 configuration,
            WorkDatabase workDatabase) {
        this.executor = executor;
        this.schedulers = list;
        this.configuration = configuration;
        this.workDatabase = workDatabase;
    }

    @Override
    public final void b(j id, boolean needsReschedule) {
        TaskRunnable runnable = new TaskRunnable(
                this.schedulers,
                id,
                this.configuration,
                this.workDatabase,
                0);
        // The work runs on the executor, not on the thread that called b.
        this.executor.execute(runnable);
    }
}
