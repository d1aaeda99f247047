/*
 * Reads eligible work specs from the database inside one transaction and marks the due and limited
 * batches as scheduled. It then hands the limited batch to schedulers that report limited slots
 * and the other batch to the rest.
 */
package app.dispatch;

import androidx.work.impl.WorkDatabase;

import app.content.a_2;
import app.content.r_2;
import app.content.s_2;
import app.ar.o_2;
import app.ar.p_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Schedulers {
    public static final int SCHEDULER_LIMIT;

    static {
        SCHEDULER_LIMIT = 0;
        r_2.d("Schedulers");
    }

    /**
     * Every spec in one call gets the same timestamp from System.currentTimeMillis, written
     * through workSpecDao.k for each spec id; an empty list writes nothing.
     */
    public static void markScheduled(p_2 workSpecDao, s_2 clock, ArrayList workSpecs) {
        if (workSpecs.size() > 0) {
            clock.getClass();
            long currentTimeMillis = System.currentTimeMillis();
            Iterator it = workSpecs.iterator();
            while (it.hasNext()) {
                o_2 workSpec = (o_2) it.next();
                workSpecDao.k(currentTimeMillis, workSpec.a);
            }
        }
    }

    public static void scheduleEligibleWork(a_2 configuration, WorkDatabase workDatabase, List schedulers) {
        ArrayList limitedWorkSpecs;
        ArrayList unlimitedWorkSpecs;
        // With no schedulers, the database is not touched at all.
        if (schedulers == null || schedulers.size() == 0) {
            return;
        }
        p_2 workSpecDao = workDatabase.t();
        // The queries and markings sit between c() and k(). k() runs in finally even if a query
        // throws, and o() is reached only when every step has succeeded.
        workDatabase.c();
        try {
            ArrayList dueWorkSpecs = workSpecDao.d();
            markScheduled(workSpecDao, configuration.c, dueWorkSpecs);
            limitedWorkSpecs = workSpecDao.c(configuration.j);
            markScheduled(workSpecDao, configuration.c, limitedWorkSpecs);
            // The due specs are appended after the limited query result, so 2 due specs plus 3
            // from c(configuration.j) send 5 specs to each limited scheduler; the b() batch is not
            // marked.
            limitedWorkSpecs.addAll(dueWorkSpecs);
            unlimitedWorkSpecs = workSpecDao.b();
            workDatabase.o();
        } finally {
            workDatabase.k();
        }
        // Each scheduler receives exactly one of the two batches, chosen by
        // hasLimitedSchedulingSlots, and an empty batch is never dispatched.
        if (limitedWorkSpecs.size() > 0) {
            o_2[] workSpecArray = (o_2[]) limitedWorkSpecs.toArray(new o_2[limitedWorkSpecs.size()]);
            Iterator it = schedulers.iterator();
            while (it.hasNext()) {
                Scheduler scheduler = (Scheduler) it.next();
                if (scheduler.hasLimitedSchedulingSlots()) {
                    scheduler.schedule(workSpecArray);
                }
            }
        }
        if (unlimitedWorkSpecs.size() > 0) {
            o_2[] workSpecArray2 = (o_2[]) unlimitedWorkSpecs.toArray(new o_2[unlimitedWorkSpecs.size()]);
            Iterator it2 = schedulers.iterator();
            while (it2.hasNext()) {
                Scheduler scheduler2 = (Scheduler) it2.next();
                if (!scheduler2.hasLimitedSchedulingSlots()) {
                    scheduler2.schedule(workSpecArray2);
                }
            }
        }
    }
}
