/*
 * Creates threads for the app's executors, and kind decides each thread's name and settings. It
 * sets whether the thread is a daemon and whether its Java priority is lowered. It also sets
 * whether the task is wrapped in a PriorityRunnable, which lowers the thread's Android priority
 * when it starts. TrackingLog uses kind 0 and DepthCapture uses kind 1.
 */
package app.qr;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Read on every newThread call; any value outside 0 to 14, negatives included, falls to the
     * default branch.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0:
                Thread logThread = new Thread(r, "ARTrackingLog");
                logThread.setDaemon(true);
                return logThread;
            case 1:
                // Daemon threads do not keep the JVM alive, so work still pending here can be cut
                // off when the process ends.
                Thread thread = new Thread(new PriorityRunnable(r, 0), "DepthCapture");
                thread.setDaemon(true);
                return thread;
            case 2:
                Thread qr = new Thread(r, "InspectorQR");
                qr.setDaemon(true);
                return qr;
            case 3:
                // This thread is not a daemon, and its wrapper gets the priority argument 1.
                return new Thread(new PriorityRunnable(r, 1), "InspectorSceneMap");
            case 4:
                Thread t1 = new Thread(r, "element-alignment");
                // 1 is Thread.MIN_PRIORITY, the lowest Java thread priority.
                t1.setPriority(1);
                t1.setDaemon(true);
                return t1;
            case 5:
                Thread containment = new Thread(r, "model-containment");
                containment.setDaemon(true);
                return containment;
            case 6:
                Thread spatial = new Thread(r, "element-spatial");
                spatial.setDaemon(true);
                spatial.setPriority(1);
                return spatial;
            // Kinds 7 to 14 come in pairs that share one name and make plain non-daemon threads at
            // default priority.
            case 7:
                return new Thread(r, "plan-coordinate-picker");
            case 8:
                return new Thread(r, "plan-coordinate-picker");
            case 9:
                return new Thread(r, "plan-measure");
            case 10:
                return new Thread(r, "plan-measure");
            case 11:
                return new Thread(r, "plan-section-builder");
            case 12:
                return new Thread(r, "plan-section-builder");
            case 13:
                return new Thread(r, "plan-overview");
            case 14:
                return new Thread(r, "plan-overview");
            default:
                Thread t2 = new Thread(r, "section-solids");
                t2.setDaemon(true);
                t2.setPriority(1);
                return t2;
        }
    }
}
