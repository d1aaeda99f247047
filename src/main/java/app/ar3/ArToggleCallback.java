/*
 * Handles a switch change from the AR settings panel, chosen by kind: 0 sets residential view and
 * any other value sets textures. Each branch updates flags on the activity, then queues a task on
 * the GL thread with a snapshot of those flags. The two flags are kept linked: residential view on
 * forces textures on, and textures off forces residential view off. When both switches may have
 * changed, the panel (the holder's secondary object) is closed and the settings dialog opened
 * again.
 */
package app.ar3;

import android.opengl.GLSurfaceView;

import app.ar.TaggedHolder;
import app.license.LicenseManager;
import com.example.bim_inspector.ui.ARPlacementActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ArToggleCallback implements Function1 {
    /**
     * Selects the branch in invoke: 0 for the residential switch, anything else for the textures
     * switch.
     */
    public final int kind;
    public final ARPlacementActivity activity;
    public final TaggedHolder holder;

    public ArToggleCallback(ARPlacementActivity aRPlacementActivity, TaggedHolder taggedHolder, int i) {
        this.kind = i;
        this.activity = aRPlacementActivity;
        this.holder = taggedHolder;
    }

    @Override
    public Object invoke(Object obj) {
        final ARPlacementActivity aRPlacementActivity = this.activity;
        final TaggedHolder taggedHolder = this.holder;
        switch (this.kind) {
            case 0:
                // The argument must be a Boolean; another type fails the cast, and null fails the
                // unboxing.
                boolean residential = ((Boolean) obj).booleanValue();
                // Only switching on needs PRO access; without it the pro dialog is shown and no
                // setting changes.
                if (residential) {
                    int i = ARPlacementActivity.DEFAULT_INDEX;
                    // A new LicenseManager is built on each call, so the check uses the current
                    // licence state.
                    if (!new LicenseManager(aRPlacementActivity).getLicenseStatus().getHasProAccess()) {
                        ModelAxisDialogs.showProFeatureDialog(aRPlacementActivity, "\u0410\u0440\u0445\u0438\u0442\u0435\u043a\u0442\u0443\u0440\u043d\u0430\u044f \u0432\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f", true);
                        return kotlin.Unit.INSTANCE;
                    }
                }
                aRPlacementActivity.residentialView = residential;
                // Turning residential on also forces textures on and the interior opaque. Example:
                // textures false and transparent interior true become true and false. Turning it
                // off leaves both as they were.
                if (residential) {
                    aRPlacementActivity.showTextures = true;
                    aRPlacementActivity.transparentInterior = false;
                }
                // Values are copied on the UI thread before queueing, so the GL task gets one
                // consistent set even if the fields change before it runs.
                final boolean showTextures = aRPlacementActivity.showTextures;
                final boolean z = aRPlacementActivity.transparentInterior;
                GLSurfaceView gLSurfaceView = aRPlacementActivity.glSurfaceView;
                // glSurfaceView is set up later in the activity's life; null here means it is not
                // ready yet, and the call throws.
                if (gLSurfaceView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                    throw null;
                }
                // queueEvent runs the update on the renderer's thread, not on this UI thread.
                gLSurfaceView.queueEvent(new ArPlacementUpdate(aRPlacementActivity, residential, showTextures, z));
                ((ArPanel) taggedHolder.secondary).dismiss();
                // In this branch the panel is closed and the dialog opened again whatever the new
                // value is.
                aRPlacementActivity.showSettingsDialog();
                return kotlin.Unit.INSTANCE;
            default:
                boolean textures = ((Boolean) obj).booleanValue();
                aRPlacementActivity.showTextures = textures;
                // Textures off cannot coexist with residential view, so residential is cleared
                // too.
                if (!textures) {
                    aRPlacementActivity.residentialView = false;
                }
                final boolean residentialView2 = aRPlacementActivity.residentialView;
                GLSurfaceView gLSurfaceView2 = aRPlacementActivity.glSurfaceView;
                if (gLSurfaceView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("glSurfaceView");
                    throw null;
                }
                gLSurfaceView2.queueEvent(new TexturesToggleTask(aRPlacementActivity, residentialView2, textures));
                // Only switching textures off also changes the residential switch, so only then is
                // the panel closed and the dialog opened again.
                if (!textures) {
                    ((ArPanel) taggedHolder.secondary).dismiss();
                    aRPlacementActivity.showSettingsDialog();
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
