/*
 * Deferred settings actions run as a Function0 for the settings fragment: kind 0 opens an external
 * web page, any other kind refreshes the fragment's preference states, and both return Unit.
 */
package app.ar3;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.example.bim_inspector.ui.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SettingsAction implements Function0 {
    public final int kind;
    public final SettingsActivity.SettingsFragment settings;

    public SettingsAction(SettingsActivity.SettingsFragment settingsFragment, int kind) {
        this.kind = kind;
        this.settings = settingsFragment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                SettingsActivity.SettingsFragment settingsFragment = this.settings;
                try {
                    // The page opens through a generic VIEW intent; if no installed app can handle
                    // it, the exception is swallowed and the tap does nothing.
                    settingsFragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://vendor.example/technology/")));
                } catch (ActivityNotFoundException ignored) {
                }
                return unit;
            default:
                // Every kind other than 0 lands here.
                this.settings.refreshPreferenceStates();
                return unit;
        }
    }
}
