package app.ar3;

import app.license.LicenseManager;

public final class ViewLifecycleObserver implements androidx.lifecycle.d_2 {

    public final ModelView view;

    public final h.k_2 context;

    public ViewLifecycleObserver(
            h.k_2 hostActivity,
            ModelView modelView
    ) {
        this.view = modelView;
        this.context = hostActivity;
    }

    @Override
    public final void a(androidx.lifecycle.t_2 lifecycleOwner) {
        LicenseManager licenseManager = new LicenseManager(this.context);
        boolean licensed = licenseManager.getStatus().isActive();
        ModelView surfaceView = this.view;

        if (!licensed) {
            surfaceView.sectionOffsets.clear();
            surfaceView.getMeasurements$app_release().reset();
        }

        surfaceView.paused = false;
        surfaceView.getSurface$app_release().onResume();
        surfaceView.refresh(false);
    }

    @Override
    public final void d(androidx.lifecycle.t_2 lifecycleOwner) {
        ModelView modelView = this.view;

        // paused is set before the surface is paused.
        modelView.paused = true;
        modelView.getMeasurements$app_release().reset();
        modelView.getPointTool$app_release().cancel();
        // Bumping generation and clearing pendingResult drop queued work, so requests tagged with
        // the old generation no longer match.
        modelView.generation += 1L;
        modelView.pendingResult.set(null);
        modelView.getSurface$app_release().onPause();
    }
}
