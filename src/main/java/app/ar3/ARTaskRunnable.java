/*
 * Runs one of four gesture handlers, chosen by index, on the stored payload and the two floats dx
 * and dy. Indices 0 to 2 cast the payload to ARPlacementActivity and change its modelSettings
 * alignment: 0 applies a height offset and a yaw change, 1 applies a nudge scaled by model size
 * and camera distance, and 2 applies a drag in the anchor's horizontal plane. Any other index
 * casts the payload to PlanTouchListener and orbits its OrbitCamera. Branch 1 then posts the new
 * offsetY to the UI thread. The orbit branch bumps the camera's version and clears autoFit.
 */
package app.ar3;

import android.opengl.Matrix;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.BoundingBox;
import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

public final class ARTaskRunnable implements Runnable {

    /**
     * Selects the branch in run and therefore the type the payload is cast to; any value other
     * than 0, 1 or 2 takes the orbit branch.
     */
    public final int index;

    public final Object payload;

    /**
     * The meaning of dx and dy depends on index: offset and yaw for 0, horizontal and vertical
     * input for 1, X and Z drag for 2, and drag deltas for the orbit branch.
     */
    public final float dx;

    public final float dy;

    public ARTaskRunnable(Object payload, float dx, float dy, int index) {
        this.index = index;
        this.payload = payload;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public void run() {

        // Arrow cases do not fall through, so exactly one branch runs per call.
        switch (index) {
            case 0 -> {
                ARPlacementActivity activity = (ARPlacementActivity) payload;
                float distance = dx;
                float offsetY = dy;
                // This branch acts only while adjusting, in PLACEMENT mode, and with plane mode
                // off; otherwise the gesture is dropped.
                if (activity.isAdjusting && activity.mode == PlacementMode.PLACEMENT &&
                        !activity.planeMode) {
                    // Zero values are skipped, so a pure yaw gesture leaves the offset alone and
                    // the reverse also holds.
                    if (distance != 0.0f) {
                        activity.modelSettings.addOffset(distance);
                    }
                    if (offsetY != 0.0f) {
                        ModelAlignment alignment = activity.modelSettings;
                        // Yaw changes only when the alignment is active, its enabledSupplier
                        // returns true, and the activity already has a model anchor; update() then
                        // applies the new yawOffset.
                        if (alignment.active && (Boolean) alignment.enabledSupplier.invoke()
                                && alignment.activityHolder.activity.modelAnchor != null) {
                            alignment.yawOffset += offsetY;
                            alignment.update();
                        }
                    }
                }
            }
            // Unlike branches 0 and 2, this branch has no adjusting or mode guard.
            case 1 -> {
                ARPlacementActivity activity = (ARPlacementActivity) payload;
                float horizontal = dx;
                float vertical = dy;
                ModelAlignment alignment = activity.modelSettings;
                ModelRenderer model = alignment.activityHolder.activity.modelRenderer;
                BoundingBox bounds;
                float distanceToCamera;
                // With no renderer or no bounds, the distance falls back to 1.
                if (model != null && (bounds = model.bounds) != null) {
                    // The w component of 1 lets multiplyMV apply the anchor's translation, which
                    // moves the bounds centre into world space.
                    float[] boundsVector = {bounds.getCenterX(), bounds.getCenterY(),
                            bounds.getCenterZ(), 1.0f};
                    float[] mv = new float[4];
                    if (model.anchored) {
                        Matrix.multiplyMV(mv, 0, model.anchorMatrix, 0, boundsVector, 0);
                    } else {
                        ArraysKt.copyInto(boundsVector, mv, 0, 0, boundsVector.length);
                    }
                    float scale;
                    if (model.anchored) {
                        float[] anchorMatrix = model.anchorMatrix;
                        // The length of the matrix's first column (elements 0 to 2) is used as the
                        // model's scale factor; an unanchored model uses 1.
                        float absX = anchorMatrix[0];
                        float absY = anchorMatrix[1];
                        float absZ = anchorMatrix[2];
                        scale = (float) Math.sqrt(absZ * absZ + (absY * absY + absX * absX));
                    } else {
                        scale = 1.0f;
                    }
                    // The distance is at least half the scaled largest bounds size and at least 1.
                    // Example: a max size of 4 at scale 0.5 gives 1, and a camera distance of 3
                    // then wins, giving 3.
                    distanceToCamera = Math.max(model.distanceToCamera(mv),
                            Math.max(bounds.getMaxSize() * scale * 0.5f, 1.0f));
                } else {
                    distanceToCamera = 1.0f;
                }

                // Step size grows with the model's size and distance
                float worldRange = RangesKt.coerceIn(
                        (distanceToCamera < 1.0f ? 1.0f : distanceToCamera) * 0.08f, 0.15f, 20.0f);

                // Example for the world range: a distance of 3 gives 0.24, while a distance of 1
                // gives 0.08, which is raised to the 0.15 floor. The input is clamped to -1..1
                // first.
                float constrainedHorizontal = RangesKt.coerceIn(horizontal, -1.0f,
                        1.0f);
                // Multiplying by the absolute value keeps the sign while squaring the size, so
                // small inputs give fine steps: 0.5 gives a quarter of the range, and -1 gives the
                // full negative range.
                float step = Math.abs(constrainedHorizontal) * constrainedHorizontal *
                        worldRange;
                // The vertical factor is clamped to 0..0.1, so negative values add nothing.
                // Example: horizontal 0.5, vertical 0.1 and a range of 0.24 add 0.006.
                alignment.addOffset(RangesKt.coerceIn(vertical, 0.0f, 0.1f) * step);
                // offsetY is read after addOffset, so the UI task (code 0) shows the updated
                // value.
                float offset = alignment.offsetY;
                ActivityUiTask placementUpdateTask = new ActivityUiTask(
                        activity, offset, 0);
                // View updates are handed to the UI thread rather than done here.
                activity.runOnUiThread(placementUpdateTask);
            }
            case 2 -> {
                ARPlacementActivity activity = (ARPlacementActivity) payload;
                float offsetX = dx;
                float offsetZ = dy;
                if (activity.isAdjusting && activity.mode == PlacementMode.PLACEMENT &&
                        !activity.planeMode) {
                    ModelAlignment alignment = activity.modelSettings;
                    if (alignment.active && (Boolean) alignment.enabledSupplier.invoke()) {
                        // A null matrix from the supplier ends the gesture without changing
                        // anything.
                        float[] matrix = (float[]) alignment.matrixSupplier.invoke();
                        if (matrix == null) return;
                        // The basis returned by unrotate is used at the end to map the world-space
                        // move into scaleX and scaleZ.
                        float[] basis = alignment.unrotate(matrix);
                        alignment.update();
                        ModelRenderer renderer = alignment.activityHolder.activity.modelRenderer;
                        if (renderer == null) return;
                        // If the renderer or its anchor copy is null, the method returns after the
                        // first update() has already run.
                        float[] anchor = renderer.getAnchorMatrixCopy();
                        if (anchor == null) return;
                        // Project the screen drag onto the anchor's horizontal axes
                        float[] rawForward;
                        // The anchor must have 16 elements, all finite; NaN fails the abs <=
                        // MAX_VALUE test because every comparison with NaN is false.
                        boolean isValid = anchor.length == 16;
                        if (isValid) {
                            for (float c : anchor) {
                                if (!(Math.abs(c) <= Float.MAX_VALUE)) {
                                    isValid = false;
                                    break;
                                }
                            }
                        }
                        if (isValid && Math.abs(offsetX) <= Float.MAX_VALUE && Math.abs(offsetZ) <= Float.MAX_VALUE) {
                            // These are the horizontal lengths of the anchor's X column (elements
                            // 0 and 2) and Z column (elements 8 and 10). Dividing by them turns
                            // each column into a unit direction, so tilt and scale do not change
                            // how far a drag moves the model.
                            float tangentLength = (float) Math.hypot(anchor[0], anchor[2]);
                            float biTangentLength = (float) Math.hypot(anchor[8], anchor[10]);
                            // An axis that is nearly vertical has no usable horizontal direction,
                            // so no move is made.
                            if (tangentLength < 1.0E-6f || biTangentLength < 1.0E-6f) {
                                rawForward = new float[]{0.0f, 0.0f};
                            } else {
                                // The world move is the unit X direction times offsetX minus the
                                // unit Z direction times offsetZ. Example: an identity anchor with
                                // offsetX 0.1 and offsetZ 0.2 gives (0.1, -0.2).
                                float worldMoveX = anchor[0] / tangentLength * offsetX - anchor[8] / biTangentLength * offsetZ;
                                float worldMoveZ = anchor[2] / tangentLength * offsetX - anchor[10] / biTangentLength * offsetZ;
                                rawForward = new float[]{worldMoveX, worldMoveZ};
                            }
                        } else {
                            rawForward = new float[]{0.0f, 0.0f};
                        }
                        // The world move is mapped through the basis from unrotate and added to
                        // scaleX and scaleZ, then update() applies it.
                        alignment.scaleX += basis[0] * rawForward[0] + basis[2]
                                * rawForward[1];
                        alignment.scaleZ += basis[8] * rawForward[0] + basis[10]
                                * rawForward[1];
                        alignment.update();
                    }
                }
            }
            default -> {
                PlanTouchListener listener = (PlanTouchListener) payload;
                float deltaX = dx;
                float deltaY = dy;
                OrbitCamera controller = listener.controller;
                // NaN or infinite deltas are ignored.
                if (!(Math.abs(deltaX) <= Float.MAX_VALUE) || !(Math.abs(deltaY) <= Float.MAX_VALUE)) {
                    return;
                }
                // A zero drag returns before version is bumped or autoFit is cleared.
                if (deltaX == 0.0f && deltaY == 0.0f) {
                    return;
                }

                // Orbit target relative to the anchor, in camera axes
                double[] anchor = controller.anchor;
                // The orbit target is pos + side * distance; without an anchor it is taken
                // relative to the origin.
                double distance = controller.distance;
                double sideX = controller.sideX;
                double relX = sideX * distance + controller.posX - (anchor != null ? anchor[0] : 0.0);
                double sideY = controller.sideY;
                double relY = sideY * distance + controller.posY - (anchor != null ? anchor[1] : 0.0);
                double sideZ = controller.sideZ;
                double relZ = distance * sideZ + controller.posZ - (anchor != null ? anchor[2] : 0.0);
                // These are the target's coordinates in the camera axes before rotation. Once
                // updateRotation has turned those axes, they place the camera so the anchor keeps
                // the same offset on screen.
                double camSpaceI = controller.viewY * relZ + (relY * 0.0 + controller.viewX * relX);
                double camSpaceR = controller.upY * relZ + (controller.upX * relY + controller.viewZ * relX);
                double camSpaceZ = relZ * sideZ + (relY * sideY + relX * sideX);
                // The drag is converted at 120 degrees per smaller view side. Example: a 1080 px
                // smaller side gives about 0.111 degrees per pixel, so 90 px turns 10 degrees.
                double angleScale = 120.0 / Math.min(controller.width, controller.height);
                // The remainder keeps pitch within plus or minus 360 degrees, and yaw is held
                // within plus or minus 89 degrees.
                controller.pitch = (controller.pitch - deltaX * angleScale) % 360;
                controller.yaw = RangesKt.coerceIn(deltaY * angleScale + controller.yaw,
                        -89.0, 89.0);
                controller.updateRotation();
                // Without an anchor, moveTo receives the point one distance along the updated side
                // direction from the camera position.
                if (anchor == null) {
                    controller.moveTo(controller.sideX * controller.distance + controller.posX,
                            controller.sideY * controller.distance + controller.posY,
                            controller.sideZ * controller.distance + controller.posZ);
                } else {
                    // With an anchor, the position is rebuilt from the anchor plus the stored
                    // camera-space offsets expressed in the rotated axes, then shifted along side
                    // by the depth difference.
                    double depthDelta = camSpaceZ - controller.distance;
                    controller.posX = controller.sideX * depthDelta
                            + (controller.viewZ * camSpaceR + (controller.viewX * camSpaceI + anchor[0]));
                    controller.posY = controller.sideY * depthDelta
                            + (controller.upX * camSpaceR + (0.0 * camSpaceI + anchor[1]));
                    controller.posZ = depthDelta * controller.sideZ
                            + (controller.upY * camSpaceR + (controller.viewY * camSpaceI + anchor[2]));
                }
                // The version bump lets holders of an older version value, such as
                // PendingHitTask's stamp, detect the camera change.
                controller.version++;
                controller.autoFit = false;
            }
        }
    }
}
