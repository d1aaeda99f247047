package app.ar3;

import com.example.bim_inspector.ui.ARPlacementActivity;

/**
 * GL-thread part of the "residential visualisation" switch: pushes the residential (anisotropic
 * filtering), textures and transparent-interior flags to the AR model renderer.
 */
public final class ResidentialGlTask implements Runnable {
    public final ARPlacementActivity activity;
    public final boolean residential;
    public final boolean showTextures;
    public final boolean transparentInterior;

    public ResidentialGlTask(ARPlacementActivity activity, boolean residential, boolean showTextures, boolean transparentInterior) {
        this.activity = activity;
        this.residential = residential;
        this.showTextures = showTextures;
        this.transparentInterior = transparentInterior;
    }

    @Override
    public void run() {
        ModelRenderer renderer = activity.modelRenderer;
        if (renderer != null) {
            renderer.setAnisotropicFiltering(residential);
            renderer.texturesEnabled = showTextures;
            // The same renderer flag ArPlacementCallback kind 2 sets for the transparent interior.
            renderer.pickReady = transparentInterior;
        }
        activity.lazyLogger.getValue().log("residential=" + residential + " textures=" + showTextures
                + " transparentInterior=" + transparentInterior);
    }
}
