package app.ar3;

import android.view.ViewConfiguration;

import app.func.ValueProvider;

public final class ThresholdFactory implements ValueProvider {

    public final int kind;
    public final ArSceneHost host;

    public ThresholdFactory(ArSceneHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object provide() {
        // Kind 0 gives a 6 dp distance as a TransitionValue. Any other kind gives the system touch
        // slop as a boxed Integer in pixels.
        switch (kind) {
            case 0:
                return new TransitionValue(
                        6f * host.context.getResources().getDisplayMetrics().density);
            default:
                ViewConfiguration cfg = ViewConfiguration.get(host.context);
                return Integer.valueOf(cfg.getScaledTouchSlop());
        }
    }
}
