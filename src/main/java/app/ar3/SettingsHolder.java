package app.ar3;

import androidx.fragment.app.FragmentManager;

import com.example.bim_inspector.ui.SettingsActivity;

/**
 * Back-stack listener of a SettingsActivity: a back-stack change updates the screen title.
 */
public final class SettingsHolder implements FragmentManager.OnBackStackChangedListener {
	public final SettingsActivity activity;

	public SettingsHolder(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onBackStackChanged() {
		this.activity.updateTitle();
	}
}
