/*
 * Runs its stored Kotlin callback once when run, so a no-argument function can be posted anywhere
 * a Runnable is expected.
 */
package app.viewer;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ARPlacementActivity;

import kotlin.jvm.functions.Function0;

public final class ActivityRunnable implements Runnable {
    public final int action;
    public final Function0 callback;

    /**
     * The callback is stored as given and run calls it on whatever thread executes this Runnable,
     * so callers must post it to the thread the callback needs.
     */
    public ActivityRunnable(int i, Function0 function0) {
        this.action = i;
        this.callback = function0;
    }

    @Override
    public final void run() {
        // Every branch, including default for any code outside 0 to 7, ends in the same single
        // callback call and returns, so the action code never changes the outcome.
        switch (this.action) {
            case 0:
                boolean initialized = MainActivity.initialized;
                this.callback.invoke();
                return;
            case 1:
                int defaultIndex = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 2:
                int defaultIndex2 = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 3:
                int defaultIndex3 = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 4:
                int defaultIndex4 = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 5:
                int defaultIndex5 = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 6:
                int defaultIndex6 = ARPlacementActivity.DEFAULT_INDEX;
                this.callback.invoke();
                return;
            case 7:
                this.callback.invoke();
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}
