/*
 * Runs one AR frame per renderFrame call: it feeds the camera texture to the ARCore session,
 * judges camera and anchor stability through two StabilityGate instances, reports status and user
 * messages to the host, and builds view and projection matrices. It then draws the camera
 * background and planes, renders the placed model offscreen with reversed depth, and composites it
 * through the background renderer's occlusion pass. Activity state such as the anchor, the model
 * renderer and the visibility flags is read live through getters that cast host.target to
 * ARPlacementActivity. GL state is reset to defaults at the start of the frame, before the
 * background draw, and in the finally block.
 */
package app.ar3;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import app.ar2.ArTools;
import app.qr.StabilityGate;
import app.render.Framebuffer;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.BoundingBox;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import java.util.Objects;

public final class ARRenderCoordinator {
    public final ArSessionController renderState;
    public final ModelAlignment scene;
    public final AnchorTracker overlayRenderer;
    public final Framebuffer framebuffer;
    public final ArTools host;
    /**
     * ARCore timestamp of the last processed frame, in nanoseconds. It is used to tell whether
     * session.update returned a new frame and to compute the frame gap in the debug log.
     */
    public long lastFrameTimestamp;
    /**
     * Fed every frame with the camera tracking state and the anchor tracking flag; its result
     * becomes ready.
     */
    public final StabilityGate readyTracker = new StabilityGate();
    /**
     * Fed with camera tracking only, so cameraReady can be true while the anchor is lost.
     */
    public final StabilityGate cameraTracker = new StabilityGate();
    /**
     * Gates scene updates, model drawing and the occlusion composite.
     */
    public boolean ready;
    /**
     * Holds the last message sent to the host, so showMessage runs only on a change, including a
     * change back to null.
     */
    public String lastMessage;
    /**
     * Zero while ready; otherwise the elapsed-realtime moment readiness was first lost, which
     * starts the 1500 ms message delay.
     */
    public long noTrackingSinceMs;
    public String lastStatus = "";
    public long lastStatusMs;
    public long lastSkipLogMs;
    public long lastSlowLogMs;
    /**
     * These four arrays are allocated once and overwritten every frame.
     */
    public final float[] viewMatrix = new float[16];
    public final float[] projectionMatrix = new float[16];
    public final float[] viewProjectionMatrix = new float[16];
    public final float[] cameraPosition = new float[3];

    public ARRenderCoordinator(
        ArSessionController renderState,
        ModelAlignment scene,
        AnchorTracker overlayRenderer,
        Framebuffer framebuffer,
        ArTools host
    ) {
        this.renderState = renderState;
        this.scene = scene;
        this.overlayRenderer = overlayRenderer;
        this.framebuffer = framebuffer;
        this.host = host;
    }

    /**
     * It exits early when there is no session, when the model is not loaded, or when the camera
     * texture id is -1. Any exception inside the frame is swallowed, so a bad frame only skips
     * drawing.
     */
    public void renderFrame() {
        restoreGlState();
        // The screen is still cleared, so no previous frame stays visible while rendering is off.
        if (renderState.arSession == null || !isRenderingEnabled()) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        }
        try {

        Session session = renderState.arSession;
        if (session == null) return;
        long frameStart = SystemClock.elapsedRealtime();
        int cameraTextureId = getBackgroundRenderer().getCameraTextureId();
        // The frame is skipped before session.update, since the session needs a texture name to
        // write the camera image into.
        if (cameraTextureId == -1) {
            return;
        }
        session.setCameraTextureName(cameraTextureId);
        Frame arFrame = session.update();
        // A frame counts as new only if its timestamp is positive and differs from the last
        // processed one. With timestamp 0 or a repeated timestamp, the anchor and local AR updates
        // below are skipped.
        boolean newArFrame = arFrame.getTimestamp() > 0L && arFrame.getTimestamp() != lastFrameTimestamp;
        long updateDone = SystemClock.elapsedRealtime();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        long clearDone = SystemClock.elapsedRealtime();
        Camera camera = arFrame.getCamera();
        long frameTimestamp = arFrame.getTimestamp();
        boolean cameraReady = cameraTracker.updateStable(
            frameTimestamp,
            camera.getTrackingState() == TrackingState.TRACKING,
            true
        );
        // Reset runs every frame, but update runs only for a new frame.
        overlayRenderer.reset();
        if (newArFrame) overlayRenderer.update(session, arFrame, getAnchor(), cameraReady);
        long anchorsDone = SystemClock.elapsedRealtime();
        long refreshTotal = 0L;
        // A slow anchor pass leaves a stale frame: fetch a fresh one before drawing.
        if (anchorsDone - updateDone >= 100L) {
            arFrame = session.update();
            // Poses cached from the discarded frame are dropped so that they are not used against
            // the fresh one.
            overlayRenderer.poseCache.clear();
            newArFrame = arFrame.getTimestamp() > 0L && arFrame.getTimestamp() != lastFrameTimestamp;
            camera = arFrame.getCamera();
            frameTimestamp = arFrame.getTimestamp();
            cameraReady = cameraTracker.updateStable(
                frameTimestamp,
                camera.getTrackingState() == TrackingState.TRACKING,
                true
            );
            // Refresh time is logged separately and subtracted from sceneMs in the slow-frame log.
            refreshTotal = SystemClock.elapsedRealtime() - anchorsDone;
        }
        // With no model placed, anchor tracking counts as true, so readiness depends on the camera
        // alone.
        boolean anchorTracking = !isPlaced() || overlayRenderer.findTracked(getAnchor()) != null;
        ready = readyTracker.updateStable(
            frameTimestamp,
            camera.getTrackingState() == TrackingState.TRACKING,
            anchorTracking
        );
        // The host sees the stabilised camera state, not the raw per-frame one.
        host.onTrackingStateChanged(cameraReady ? TrackingState.TRACKING : TrackingState.PAUSED);
        String status = "camera=" + camera.getTrackingState()
            + " failure=" + camera.getTrackingFailureReason()
            + " anchor=" + (getAnchor() != null ? getAnchor().getTrackingState() : null)
            + " " + overlayRenderer.describe()
            + " cameraReady=" + cameraReady
            + " ready=" + ready
            + " placed=" + isPlaced()
            + " hidden=" + isHidden()
            + " depth=" + ((ARPlacementActivity) host.target).useDepth;
        long now = SystemClock.elapsedRealtime();
        if (ready) noTrackingSinceMs = 0L;
        else if (noTrackingSinceMs == 0L) noTrackingSinceMs = now;
        // A hint appears only after readiness has been lost for at least 1500 ms and only while
        // the model is not hidden. For example, if readiness was lost at 10 000 ms, the hint
        // appears at 11 500 ms or later. If the camera is ready and the model is placed, the
        // anchor-loss text is chosen; otherwise the text follows the camera failure reason.
        String message = !ready && now - noTrackingSinceMs >= 1500L && !isHidden()
            ? cameraReady && isPlaced()
                ? "Потеряна привязка модели. Плавно осмотрите участок, где она была видна."
                : camera.getTrackingFailureReason() == TrackingFailureReason.INSUFFICIENT_LIGHT
                    ? "Недостаточно света для AR. Направьте камеру на освещённый участок."
                    : camera.getTrackingFailureReason() == TrackingFailureReason.EXCESSIVE_MOTION
                        ? "Камера движется слишком быстро. Замедлите движение."
                        : "Не хватает ориентиров. Плавно осмотрите углы и неподвижные предметы."
            : null;
        if (!Objects.equals(message, lastMessage)) {
            lastMessage = message;
            host.showMessage(message);
        }
        // Status is logged at most every 200 ms, and only if it changed or 5000 ms have passed. An
        // unchanged status 3 s after the last log is skipped; at 5 s it is logged again.
        if (now - lastStatusMs >= 200L && (!Objects.equals(status, lastStatus) || now - lastStatusMs >= 5000L)) {
            // A value of -1 means the distance is unavailable because the camera or the anchor is
            // not tracking.
            float anchorMetres = -1f;
            if (camera.getTrackingState() == TrackingState.TRACKING
                && getAnchor() != null
                && getAnchor().getTrackingState() == TrackingState.TRACKING
            ) {
                Pose anchorPose = getAnchor().getPose();
                Pose cameraPose = camera.getPose();
                // This is the Euclidean distance between the anchor and camera translations, in
                // ARCore world units (metres).
                anchorMetres = (float) Math.sqrt(
                    (anchorPose.tx() - cameraPose.tx()) * (anchorPose.tx() - cameraPose.tx())
                        + (anchorPose.ty() - cameraPose.ty()) * (anchorPose.ty() - cameraPose.ty())
                        + (anchorPose.tz() - cameraPose.tz()) * (anchorPose.tz() - cameraPose.tz())
                );
            }
            host.logDebugState(
                status
                    + " anchorMetres=" + anchorMetres
                    + " frameGapMs=" + ((arFrame.getTimestamp() - lastFrameTimestamp) / 1_000_000L)
            );
            lastStatus = status;
            lastStatusMs = now;
        }
        // Updated only after the status log and both newArFrame checks have used the previous
        // value.
        lastFrameTimestamp = arFrame.getTimestamp();

        float[] view = viewMatrix;
        float[] projection = projectionMatrix;
        float[] viewProjection = viewProjectionMatrix;
        if (cameraReady) {
            // The scene is updated only while stable, placed and not locked.
            if (ready && isPlaced() && !isAnchorLocked()) {
                scene.update();
            }
            camera.getViewMatrix(view, 0);
            // Near and far planes are 0.1 and 150.
            camera.getProjectionMatrix(projection, 0, 0.1f, 150f);
            // Flip the depth row of the projection for the reversed depth range.
            for (int column = 0; column < 4; column++) {
                // In column-major layout this touches indices 2, 6, 10 and 14, which make up the
                // row producing clip-space z.
                int depthTerm = column * 4 + 2;
                projection[depthTerm] = -projection[depthTerm];
            }
            Pose place = camera.getPose();
            // The host receives the camera pose together with the current readiness.
            host.applyPose(place, ready);
        }
        if (newArFrame) host.updateLocalAr(session, arFrame);
        DepthFilter.filterWithDepth(
            arFrame,
            camera,
            ((ARPlacementActivity) host.target).useDepth,
            renderState.depthEnabled,
            getBackgroundRenderer()
        );
        getBackgroundRenderer().updateDisplayGeometry(arFrame);
        // GL state is restored to defaults so the background draw starts from the same state as
        // the frame start.
        restoreGlState();
        getBackgroundRenderer().drawBackground();
        host.drawScenePlanes(session, arFrame);
        long sceneDone = SystemClock.elapsedRealtime();
        if (cameraReady) {
            host.updatePlacement(arFrame);
        }
        long placementDone = SystemClock.elapsedRealtime();
        if (ready) {
            // Alpha is 1 with no model renderer, and 1 when per-element alpha overrides exist and
            // no section is active; otherwise it is the renderer's defaultAlpha.
            float modelAlpha = getModelRenderer() == null
                ? 1f
                : !getModelRenderer().alphaOverrides.isEmpty() && !getModelRenderer().sectionActive
                    ? 1f
                    : getModelRenderer().defaultAlpha;
            float[] cameraPosition = this.cameraPosition;
            // The camera's world position is the translation of the inverse view matrix.
            extractTranslation(view, cameraPosition);
            if (isPlaced() && getAnchor() != null && getModelRenderer() != null && !isHidden()) {
                // The offscreen pass clears depth to 0 and passes fragments with GEQUAL, matching
                // the flipped projection in which nearer fragments get larger depth values.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer.getFramebufferId());
                GLES20.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
                GLES20.glDepthMask(true);
                GLES20.glClearDepthf(0f);
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthFunc(GLES20.GL_GEQUAL);
                GLES20.glDepthMask(true);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                // viewProjection is projection × view, written into the shared array that the draw
                // call reads through the local alias.
                Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
                if (getModelRenderer() != null) {
                    System.arraycopy(cameraPosition, 0, getModelRenderer().cameraPosition, 0, 3);
                }
                if (getModelRenderer() != null) {
                    getModelRenderer().updateLightDirection(view);
                }
                if (getModelRenderer() != null) {
                    getModelRenderer().useReverseDepth();
                }
                BoundingBox bounds = getModelRenderer() != null ? getModelRenderer().getBounds() : null;
                // At alpha 0 the model is not drawn, but its view matrix is still kept up to date.
                if (modelAlpha > 0f) {
                    if (getModelRenderer() != null) {
                        getModelRenderer().draw(viewProjection, bounds);
                    }
                } else if (getModelRenderer() != null) {
                    getModelRenderer().updateViewMatrix(viewProjection);
                }
                // These steps return to the default framebuffer, the usual clear depth of 1 and
                // the display viewport before compositing.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glClearDepthf(1f);
                GLES20.glViewport(0, 0, getWidth(), getHeight());
            }
            if (isPlaced() && getAnchor() != null && getModelRenderer() != null && !isHidden()) {
                // The default depth buffer is cleared so the composite quad is not rejected by the
                // background's depth.
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                // The composite blends the offscreen color and depth with the camera image. Depth
                // occlusion is requested only when both the activity and the session have depth
                // enabled, and 0.15 is passed only when the host is ready.
                getBackgroundRenderer().drawOcclusion(
                    framebuffer.getColorTexture(),
                    framebuffer.getDepthTexture(),
                    ((ARPlacementActivity) host.target).useDepth && renderState.depthEnabled,
                    host.isReady() ? 0.15f : 0f,
                    modelAlpha
                );
            }
        }
        // The pending flag is cleared once any frame with a real timestamp has been processed.
        if (arFrame.getTimestamp() > 0L) host.clearPendingFlag();
        long frameEnd = SystemClock.elapsedRealtime();
        long frameTotal = frameEnd - frameStart;
        // Frames over 100 ms are logged at most once per second with a breakdown of stage times.
        // The anchor sub-timings are reported only for new frames, since the anchor update runs
        // only then.
        if (frameTotal > 100L && frameEnd - lastSlowLogMs >= 1000L) {
            lastSlowLogMs = frameEnd;
            host.logDebugState(
                "slow frame totalMs=" + frameTotal
                    + " updateMs=" + (updateDone - frameStart)
                    + " clearMs=" + (clearDone - updateDone)
                    + " anchorMs=" + (anchorsDone - clearDone)
                    + " createMs=" + (newArFrame ? overlayRenderer.getLastCreateMillis() : 0L)
                    + " detachMs=" + (newArFrame ? overlayRenderer.getLastPruneMillis() : 0L)
                    + " poseMs=" + (newArFrame ? overlayRenderer.getLastEvictMillis() : 0L)
                    + " refreshMs=" + refreshTotal
                    + " sceneMs=" + (sceneDone - anchorsDone - refreshTotal)
                    + " scanMs=" + (placementDone - sceneDone)
                    + " drawMs=" + (frameEnd - placementDone)
            );
        }
        } catch (Exception error) {
            // Skipped frames are logged at most once every 3 seconds.
            long logNow = SystemClock.elapsedRealtime();
            if (logNow - lastSkipLogMs > 3_000L) {
                Log.w("ARRenderCoordinator", "AR frame skipped", error);
                host.logDebugState("frame skipped: " + error.getClass().getSimpleName());
                lastSkipLogMs = logNow;
            }
        } finally {
            restoreGlState();
        }
    }

    /**
     * This sets the default framebuffer with the display viewport, enables depth writes with clear
     * depth 1 and LESS, enables all color channels, and turns scissor and blending off.
     */
    public void restoreGlState() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, renderState.displayWidth, renderState.displayHeight);
        GLES20.glDepthMask(true);
        GLES20.glClearDepthf(1f);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The view matrix is inverted and elements 12–14 of the result, the translation column in
     * column-major order, are copied into result. A new 16-float array is allocated on each call.
     */
    public static void extractTranslation(float[] viewMatrix, float[] result) {
        float[] invert = new float[16];
        Matrix.invertM(invert, 0, viewMatrix, 0);
        result[0] = invert[12];
        result[1] = invert[13];
        result[2] = invert[14];
    }

    public int getWidth() {
        return renderState.displayWidth;
    }

    public int getHeight() {
        return renderState.displayHeight;
    }

    /**
     * Each getter below reads the activity field at call time, so changes made by the activity are
     * seen on the next access within the same frame.
     */
    public BackgroundRenderer getBackgroundRenderer() {
        return ((ARPlacementActivity) host.target).backgroundRenderer;
    }

    public ModelRenderer getModelRenderer() {
        return ((ARPlacementActivity) host.target).modelRenderer;
    }

    public Anchor getAnchor() {
        return ((ARPlacementActivity) host.target).modelAnchor;
    }

    public boolean isRenderingEnabled() {
        return ((ARPlacementActivity) host.target).modelLoaded;
    }

    public boolean isPlaced() {
        return ((ARPlacementActivity) host.target).targetFound;
    }

    public boolean isAnchorLocked() {
        return ((ARPlacementActivity) host.target).hasPose;
    }

    /**
     * The model counts as hidden if any one of these five conditions holds.
     */
    public boolean isHidden() {
        return ((ARPlacementActivity) host.target).modelHidden
            || ((ARPlacementActivity) host.target).mode == PlacementMode.CALIBRATION
            || ((ARPlacementActivity) host.target).planeMode
            || ((ARPlacementActivity) host.target).isCloudActive()
            || ((ARPlacementActivity) host.target).getElementStore().active;
    }
}
