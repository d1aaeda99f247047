// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/** Session settings; the stand-in stores them and acts only on the depth mode. */
public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }

    public enum FlashMode { OFF, TORCH }

    public enum FocusMode { FIXED, AUTO }

    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY }

    public enum PlaneFindingMode { HORIZONTAL, HORIZONTAL_AND_VERTICAL }

    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    private DepthMode depthMode = DepthMode.DISABLED;
    private FlashMode flashMode = FlashMode.OFF;
    private FocusMode focusMode = FocusMode.FIXED;
    private LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private UpdateMode updateMode = UpdateMode.BLOCKING;

    public Config(Session session) {
    }

    Config(Config other) {
        depthMode = other.depthMode;
        flashMode = other.flashMode;
        focusMode = other.focusMode;
        lightEstimationMode = other.lightEstimationMode;
        planeFindingMode = other.planeFindingMode;
        updateMode = other.updateMode;
    }

    public DepthMode getDepthMode() {
        return depthMode;
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    public Config setFlashMode(FlashMode mode) {
        flashMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public Config setUpdateMode(UpdateMode mode) {
        updateMode = mode;
        return this;
    }
}
