/*
 * Ties a ModelView to the host lifecycle: on resume it rechecks the license, clearing section
 * offsets and measurements when it is inactive, then unpauses and resumes the surface; on pause it
 * clears measurements, resets the point tool, bumps the generation and drops any pending result
 * before pausing the surface.
 */
package app.ar3;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.license.LicenseManager;

public final class ViewLifecycleObserver implements DefaultLifecycleObserver {

    public final ModelView view;

    public final AppCompatActivity context;

    public ViewLifecycleObserver(
            AppCompatActivity hostActivity,
            ModelView modelView
    ) {
        this.view = modelView;
        this.context = hostActivity;
    }

    @Override
    public final void onResume(LifecycleOwner lifecycleOwner) {
        // The license is read again on every resume, so a status change while paused takes effect
        // at once.
        LicenseManager licenseManager = new LicenseManager(this.context);
        boolean licensed = licenseManager.getLicenseStatus().active;
        ModelView surfaceView = this.view;

        if (!licensed) {
            surfaceView.sectionOffsets.clear();
            surfaceView.getMeasurements$app_release().clear();
        }

        surfaceView.paused = false;
        surfaceView.getSurface$app_release().onResume();
        surfaceView.refresh(false);
    }

    @Override
    public final void onPause(LifecycleOwner lifecycleOwner) {
        ModelView modelView = this.view;

        modelView.paused = true;
        modelView.getMeasurements$app_release().clear();
        modelView.getPointTool$app_release().reset();
        // Bumping generation lets requests tagged with the old value be told apart from later
        // ones, and clearing pendingResult drops a request not yet taken.
        modelView.generation += 1L;
        modelView.pendingResult.set(null);
        modelView.getSurface$app_release().onPause();
    }
}
