/*
 * Runs a wrapped task after setting the calling thread's Android priority to 10, below the default
 * of 0; both switch branches do the same whatever priority holds.
 */
package app.qr;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final Runnable task;
    public final int priority;

    public PriorityRunnable(Runnable task, int priority) {
        this.priority = priority;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (priority) {
            case 0:
                Process.setThreadPriority(10);
                task.run();
                return;
            default:
                Process.setThreadPriority(10);
                task.run();
                return;
        }
    }
}
