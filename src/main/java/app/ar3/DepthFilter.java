package app.ar3;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;

import java.util.Map;
import java.util.WeakHashMap;

/** Feeds the frame's depth images to the background renderer for depth occlusion. */
public final class DepthFilter {
    /** One evidence state per renderer, kept across frames. Used on the GL thread only. */
    private static final Map<BackgroundRenderer, DepthEvidence> EVIDENCE = new WeakHashMap<>();

    private DepthFilter() {
    }

    /**
     * With depth wanted by the user ({@code useDepth}) and enabled in the session
     * ({@code depthEnabled}), acquires the depth, raw depth and confidence images of the frame and
     * updates the renderer's depth texture and evidence; otherwise clears them.
     */
    public static void filterWithDepth(Frame frame, Camera camera, boolean useDepth, boolean depthEnabled, BackgroundRenderer renderer) {
        DepthEvidence evidence = EVIDENCE.get(renderer);
        if (evidence == null) {
            evidence = new DepthEvidence(renderer);
            EVIDENCE.put(renderer, evidence);
        }
        boolean active = useDepth && depthEnabled;
        renderer.depthTrackingActive = active;
        if (!active) {
            evidence.clear();
            return;
        }
        ModelAxisDialogs.updateDepthEvidence(frame, camera, true, true, evidence);
    }
}
