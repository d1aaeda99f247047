/*
 * Supplies one of two drag thresholds on demand for PlacementGestureController: kind 0 gives a
 * TransitionValue of 6 dp converted to pixels, and any other kind gives the system's scaled touch
 * slop as an Integer.
 */
package app.ar3;

import android.view.ViewConfiguration;

import kotlin.jvm.functions.Function0;

public final class ThresholdFactory implements Function0 {

    public final int kind;
    public final PlacementGestureController host;

    public ThresholdFactory(PlacementGestureController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return new TransitionValue(
                        6f * host.activity.getResources().getDisplayMetrics().density);
            default:
                ViewConfiguration cfg = ViewConfiguration.get(host.activity);
                return Integer.valueOf(cfg.getScaledTouchSlop());
        }
    }
}
