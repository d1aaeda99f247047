package app.ar3;

import com.example.bim_inspector.ui.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs on every licence refresh request (LicenseRefresher.collectRequests). Kind 1 rebuilds the
 * licence-dependent rows of the settings screen while the fragment is attached.
 */
public final class LicenseChangeListener implements Function0<Unit> {
    public final SettingsActivity.SettingsFragment fragment;
    public final int kind;

    public LicenseChangeListener(SettingsActivity.SettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (kind == 1 && fragment.isAdded()) {
            fragment.refreshPreferenceStates();
        }
        return Unit.INSTANCE;
    }
}
