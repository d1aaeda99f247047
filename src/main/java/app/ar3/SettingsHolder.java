package app.ar3;

import com.example.bim_inspector.ui.SettingsActivity;

/**
 * Holds a reference to a SettingsActivity and has no behaviour of its own.
 */
public final class SettingsHolder {
	public final SettingsActivity activity;

	public SettingsHolder(SettingsActivity activity) {
		this.activity = activity;
	}
}
