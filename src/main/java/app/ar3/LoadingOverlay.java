package app.ar3;

import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * While the AR loading overlay is shown, the toolbar controls are disabled and dimmed; when it
 * hides, each control gets back the enabled state it had. refresh() keeps them disabled if
 * something re-enabled one during loading (LayoutRefresher calls it on layout changes).
 */
public final class LoadingOverlay {
    public final List<View> controls;
    public boolean controlsEnabled = true;
    private final Map<View, Boolean> savedStates = new HashMap<>();

    public LoadingOverlay(List<View> controls) {
        this.controls = controls;
    }

    public void setControlsEnabled(boolean enabled) {
        if (enabled == controlsEnabled) return;
        controlsEnabled = enabled;
        if (!enabled) {
            savedStates.clear();
            for (View control : controls) savedStates.put(control, control.isEnabled());
            refresh();
            return;
        }
        for (View control : controls) {
            Boolean was = savedStates.get(control);
            control.setEnabled(was == null || was);
            control.setAlpha(control.isEnabled() ? 1f : 0.4f);
        }
        savedStates.clear();
    }

    public void refresh() {
        if (controlsEnabled) return;
        for (View control : controls) {
            control.setEnabled(false);
            control.setAlpha(0.4f);
        }
    }
}
