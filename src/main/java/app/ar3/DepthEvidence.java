package app.ar3;

import android.media.Image;
import android.os.SystemClock;

/**
 * Depth evidence of one BackgroundRenderer: the smoothed depth image goes into its depth texture,
 * the raw depth with its confidence into the evidence pass. The timestamps let
 * ModelAxisDialogs.updateDepthEvidence skip a depth image it has already used.
 */
public final class DepthEvidence {
    public final BackgroundRenderer renderer;
    public boolean depthValid;
    public boolean hasEvidence;
    public long lastFrameTimestamp;
    public long lastDepthTimestamp;

    public DepthEvidence(BackgroundRenderer renderer) {
        this.renderer = renderer;
    }

    /** Uploads the depth image; false when the renderer could not take it. */
    public boolean updateDepth(Image depthImage) {
        hasEvidence = false;
        if (!renderer.updateDepthTexture(depthImage)) return false;
        renderer.lastDepthTimestamp = depthImage.getTimestamp();
        renderer.lastDepthUpdateTime = SystemClock.elapsedRealtime();
        return true;
    }

    /** Builds the evidence from raw depth and confidence (both null when unavailable). */
    public void updateRawDepth(Image rawDepth, Image confidence, long timestamp) {
        renderer.updateDepth(rawDepth, confidence, timestamp);
        depthValid = renderer.depthEvidenceValid;
        hasEvidence = depthValid;
    }

    /** Depth is off: the renderer drops its depth texture and the evidence is forgotten. */
    public void clear() {
        if (renderer.depthTextureReady) renderer.clearDepthTexture();
        depthValid = false;
        hasEvidence = false;
        lastFrameTimestamp = 0L;
        lastDepthTimestamp = 0L;
    }
}
