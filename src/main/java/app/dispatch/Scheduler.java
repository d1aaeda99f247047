package app.dispatch;

import app.ar.o_2;

/**
 * A scheduler used to schedule work.
 */
public interface Scheduler {

    /**
     * Schedules work.
     *
     * @param workSpecs WorkSpecs to be scheduled
     */
    void schedule(o_2... workSpecs);

    /**
     * Cancels work by workSpec id.
     *
     * @param workSpecId The WorkSpec id
     */
    void cancel(String workSpecId);

    /**
     * @return {@code true} if this scheduler is handed the limited batch of eligible work,
     * {@code false} if it is handed all eligible work.
     */
    boolean hasLimitedSchedulingSlots();
}
