package depth;

/** Depth occlusion state of the AR screen: supported by the device, and switched on. */
public final class DepthSettings {
    public final boolean supported;
    public boolean enabled;

    public DepthSettings(boolean supported, boolean enabled) {
        this.supported = supported;
        this.enabled = enabled && supported;
    }
}
