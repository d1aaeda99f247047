/*
 * Moves a placed model in response to gestures, chosen by kind: 0 orbits the model around the
 * camera by amount degrees, 1 shifts its height, and any other kind slides it toward or away from
 * the camera along the camera's horizontal heading. No branch writes the renderer's anchor
 * directly; each adds to fields of the controller's ModelAlignment and then calls its update().
 * World x/z changes are first mapped through the matrix returned by unrotate. The camera pose
 * comes from the activity's latestPose, and the model's extent from the renderer's bounds and a
 * copy of its anchor matrix.
 */
package app.ar3;

import com.example.bim_inspector.ui.BoundingBox;
import com.google.ar.core.Pose;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class SectionAlignTask implements Function0 {
    public final int kind;
    public final PlacementGestureController owner;
    /**
     * Degrees for kind 0, a height delta scaled by 0.1 for kind 1, and a signed push fraction for
     * other kinds, which is later clamped to plus or minus 0.25.
     */
    public final float amount;

    public SectionAlignTask(PlacementGestureController placementGestureController, float amount, int kind) {
        this.kind = kind;
        this.owner = placementGestureController;
        this.amount = amount;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        // Every branch returns Unit.INSTANCE, including the ones that change nothing because an input
        // is missing.
        switch (kind) {
            case 0:
                return rotateAroundCamera(this.owner, this.amount);
            case 1:
                return adjustHeight(this.owner, this.amount);
            default: {
                // Moves the model along the camera's horizontal view direction, keeping it in front of the camera and in view
                PlacementGestureController controller = this.owner;
                float amount = this.amount;
                // Only this branch checks isActive(); kind 0 skips it, and kind 1 relies on
                // canAdjust() instead.
                if (controller.isActive()) {
                    Pose pose = controller.rotateListener.activity.latestPose;
                    if (pose != null) {
                        ModelAlignment alignment = controller.getPitchListener();
                        float[] projection = (float[]) controller.projectionProvider.invoke();
                        // The test abs(amount) <= Float.MAX_VALUE is false for NaN and both
                        // infinities, so a non-finite push changes nothing.
                        if (alignment.active && (Boolean) alignment.enabledSupplier.invoke() && Math.abs(amount) <= Float.MAX_VALUE) {
                            float[] rawTransform = (float[]) alignment.matrixSupplier.invoke();
                            if (rawTransform != null) {
                                // The matrix from unrotate supplies entries 0, 2, 8 and 10, which
                                // are used at the end to turn the world x/z shift into changes of
                                // scaleX and scaleZ.
                                float[] unrotate = alignment.unrotate(rawTransform);
                                ModelRenderer modelRenderer = alignment.activityHolder.activity.modelRenderer;
                                if (modelRenderer != null) {
                                    BoundingBox boundingBox = modelRenderer.bounds;
                                    if (boundingBox != null) {
                                        alignment.update();
                                        float[] anchorMatrix = modelRenderer.getAnchorMatrixCopy();
                                        if (anchorMatrix != null) {
                                            // Model-space center of the bounds, taken as the
                                            // midpoint of each min/max pair.
                                            float[] center = {(boundingBox.getMaxX() + boundingBox.getMinX()) / 2.0F, (boundingBox.getMaxY() + boundingBox.getMinY()) / 2.0F, (boundingBox.getMaxZ() + boundingBox.getMinZ()) / 2.0F};
                                            float[] worldCenter = new float[3];
                                            for (int row = 0; row < 3; row++) {
                                                // Applies anchorMatrix as a column-major 4x4
                                                // transform: offsets 0, 4 and 8 hold the axis
                                                // columns and offset 12 holds the translation.
                                                // Example: an identity rotation with translation (1,
                                                // 0, 2) and center (0, 0.5, 0) gives worldCenter (1,
                                                // 0.5, 2).
                                                worldCenter[row] = anchorMatrix[row + 8] * center[2] + (anchorMatrix[row + 4] * center[1] + anchorMatrix[row] * center[0]) + anchorMatrix[row + 12];
                                            }
                                            // Bounding box corners, rotated into world orientation relative to the box center
                                            ArrayList<float[]> corners = new ArrayList<>(8);
                                            // Each axis contributes plus and minus half its size.
                                            // The translation column is left out, so a box of size
                                            // 2 on x gives x offsets of -1 and 1 around
                                            // worldCenter.
                                            float[] xs = {-boundingBox.getSizeX() * 0.5F, boundingBox.getSizeX() * 0.5F};
                                            for (int xIndex = 0; xIndex < 2; xIndex++) {
                                                float x = xs[xIndex];
                                                float[] ys = {-boundingBox.getSizeY() * 0.5F, boundingBox.getSizeY() * 0.5F};
                                                for (int yIndex = 0; yIndex < 2; yIndex++) {
                                                    float y = ys[yIndex];
                                                    float[] zs = {-boundingBox.getSizeZ() * 0.5F, boundingBox.getSizeZ() * 0.5F};
                                                    for (int zIndex = 0; zIndex < 2; zIndex++) {
                                                        float z = zs[zIndex];
                                                        corners.add(new float[]{
                                                                anchorMatrix[8] * z + (anchorMatrix[4] * y + anchorMatrix[0] * x),
                                                                anchorMatrix[9] * z + (anchorMatrix[5] * y + anchorMatrix[1] * x),
                                                                anchorMatrix[10] * z + (anchorMatrix[6] * y + anchorMatrix[2] * x)});
                                                    }
                                                }
                                            }
                                            float[] zAxis = pose.getZAxis();
                                            float[] xAxis = pose.getXAxis();
                                            // Vector from the camera to the model's world center.
                                            // Only its x and z parts enter the depth and reach
                                            // sums.
                                            float[] toCenter = {worldCenter[0] - pose.tx(), worldCenter[1] - pose.ty(), worldCenter[2] - pose.tz()};
                                            float[] shift = {0.0F, 0.0F};
                                            int axis = 0;
                                            // The shift stays zero unless every input is finite and valid
                                            validation:
                                            while (true) {
                                                // The loop first runs with axis 0, 1 and 2 through
                                                // the finiteness check at its bottom. Only after all
                                                // three components of toCenter pass does it reach
                                                // the corner and projection checks, and it always
                                                // exits after one pass through them.
                                                if (axis >= 3) {
                                                    if (corners.size() == 8) {
                                                        if (!corners.isEmpty()) {
                                                            int cornerCount = corners.size();
                                                            int cornerIndex = 0;
                                                            while (cornerIndex < cornerCount) {
                                                                float[] corner = corners.get(cornerIndex);
                                                                cornerIndex++;
                                                                if (corner.length != 3) {
                                                                    break validation;
                                                                }
                                                                for (float coordinate : corner) {
                                                                    if (!(Math.abs(coordinate) <= Float.MAX_VALUE)) {
                                                                        break validation;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Entries 0 and 5 are the horizontal and vertical
                                                        // scale terms of a column-major perspective
                                                        // projection. They must be finite and positive
                                                        // because they scale corner offsets into screen
                                                        // terms below.
                                                        if (projection.length == 16 && Math.abs(projection[0]) <= Float.MAX_VALUE
                                                                && Math.abs(projection[5]) <= Float.MAX_VALUE
                                                                && !(projection[0] <= 0.0F) && !(projection[5] <= 0.0F)
                                                                && Math.abs(amount) <= Float.MAX_VALUE) {
                                                            float[] direction = PoseMath.horizontalDirection(zAxis, xAxis);
                                                            int length = direction.length;
                                                            int directionIndex = 0;
                                                            // The computation runs once, for the first nonzero
                                                            // component. If horizontalDirection returns all
                                                            // zeros, shift stays zero.
                                                            while (directionIndex < length) {
                                                                if (direction[directionIndex] == 0.0F) {
                                                                    directionIndex++;
                                                                    continue;
                                                                }
                                                                // Distance of the model center ahead of the camera
                                                                // along the horizontal direction, computed as the
                                                                // dot product of toCenter's x/z with direction.
                                                                float centerDepth = toCenter[2] * direction[1] + toCenter[0] * direction[0];
                                                                int cornerCount = corners.size();
                                                                float farthestDepth = 0.0F;
                                                                float maxRadius = 0.0F;
                                                                float requiredDepth = 0.0F;
                                                                int cornerIndex = 0;
                                                                while (cornerIndex < cornerCount) {
                                                                    float[] corner = corners.get(cornerIndex);
                                                                    cornerIndex++;
                                                                    // farthestDepth is the largest forward offset of any
                                                                    // corner beyond the center, starting from 0.
                                                                    float cornerDepth = corner[2] * direction[1] + corner[0] * direction[0];
                                                                    farthestDepth = Math.max(farthestDepth, cornerDepth);
                                                                    // A corner sits at depth centerDepth + cornerDepth.
                                                                    // Its sideways offset times projection[0], or its
                                                                    // height times projection[5], must stay within 0.9
                                                                    // of that depth to remain inside 90% of the view.
                                                                    // requiredDepth is the largest center depth this
                                                                    // asks for across all corners. Example: sideways
                                                                    // offset 1, projection[0] 2 and cornerDepth 0.5 give
                                                                    // 2 / 0.9 - 0.5, about 1.72.
                                                                    requiredDepth = Math.max(requiredDepth,
                                                                            Math.max(Math.abs(corner[2] * direction[0] + -corner[0] * direction[1])
                                                                            * projection[0], Math.abs(corner[1]) * projection[5])
                                                                            / 0.9F + -cornerDepth);
                                                                    // maxRadius is the longest corner offset from the
                                                                    // center, summed in double before the square root.
                                                                    double squaredLength = 0.0;
                                                                    for (float coordinate : corner) {
                                                                        double value = coordinate;
                                                                        squaredLength = value * value + squaredLength;
                                                                    }
                                                                    maxRadius = Math.max(maxRadius, (float) Math.sqrt(squaredLength));
                                                                }
                                                                // nearLimit is the center depth at which the
                                                                // farthest corner sits a small margin ahead of the
                                                                // camera position. The margin is 0.2% of maxRadius
                                                                // but at least 1e-05. Example: maxRadius 1 and
                                                                // farthestDepth 0.5 give 0.002 - 0.5 = -0.498.
                                                                float nearLimit = Math.max(0.002F * maxRadius, 1e-05F) + -farthestDepth;
                                                                // farLimit is kept at least 0.001 beyond nearLimit,
                                                                // so the two bounds never cross.
                                                                float farLimit = Math.max(requiredDepth, 0.001F + nearLimit);
                                                                // reach scales the step with the horizontal camera
                                                                // distance, but never drops below 1 or below 20% of
                                                                // maxRadius, so a nearby model still moves a usable
                                                                // amount.
                                                                float reach = Math.max((float) Math.hypot(toCenter[0],
                                                                        toCenter[2]), Math.max(maxRadius * 0.2F, 1.0F));
                                                                // Example: amount 0.5 is clamped to 0.25, and with
                                                                // reach 4 the requested move is 1.
                                                                float requested = RangesKt.coerceIn(amount, -0.25F, 0.25F) * reach;
                                                                float step;
                                                                // A positive request is capped at farLimit -
                                                                // centerDepth and a negative one at nearLimit -
                                                                // centerDepth. The inner max or min with 0 makes a
                                                                // model already past a limit stay put instead of
                                                                // being pulled back. Example: requested 1, farLimit
                                                                // 3 and centerDepth 2.5 give step 0.5; with
                                                                // centerDepth 4 the step is 0.
                                                                if (requested > 0.0F) {
                                                                    step = Math.min(requested, Math.max(0.0F, farLimit - centerDepth));
                                                                } else {
                                                                    step = Math.max(requested, Math.min(0.0F, nearLimit - centerDepth));
                                                                }
                                                                shift = new float[]{direction[0] * step, direction[1] * step};
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (!(Math.abs(toCenter[axis]) <= Float.MAX_VALUE)) {
                                                    break;
                                                }
                                                axis++;
                                            }
                                            // The world x/z shift is mapped through the unrotate
                                            // entries and added to the alignment's running
                                            // offsets. With a zero shift these lines leave scaleX
                                            // and scaleZ unchanged, but update() still runs.
                                            alignment.scaleX = unrotate[2] * shift[1] + unrotate[0] * shift[0] + alignment.scaleX;
                                            alignment.scaleZ = unrotate[10] * shift[1] + unrotate[8] * shift[0] + alignment.scaleZ;
                                            alignment.update();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Rotates the model about the camera position by the given angle in degrees.
    private Object rotateAroundCamera(PlacementGestureController placementGestureController, float angle) {
        Pose pose = placementGestureController.rotateListener.activity.latestPose;
        if (pose != null) {
            ModelAlignment alignment = placementGestureController.getPitchListener();
            if (alignment.active && (Boolean) alignment.enabledSupplier.invoke()) {
                float[] rawTransform = (float[]) alignment.matrixSupplier.invoke();
                if (rawTransform != null) {
                    float[] unrotate = alignment.unrotate(rawTransform);
                    alignment.update();
                    ModelRenderer modelRenderer = alignment.activityHolder.activity.modelRenderer;
                    if (modelRenderer != null) {
                        BoundingBox boundingBox = modelRenderer.bounds;
                        if (boundingBox != null) {
                            float[] anchorMatrix = modelRenderer.getAnchorMatrixCopy();
                            if (anchorMatrix != null) {
                                float[] center = {(boundingBox.getMaxX() + boundingBox.getMinX()) / 2.0F, (boundingBox.getMaxY() + boundingBox.getMinY()) / 2.0F, (boundingBox.getMaxZ() + boundingBox.getMinZ()) / 2.0F};
                                float[] worldCenter = new float[3];
                                for (int row = 0; row < 3; row++) {
                                    worldCenter[row] = anchorMatrix[row + 8] * center[2] + (anchorMatrix[row + 4] * center[1] + anchorMatrix[row] * center[0]) + anchorMatrix[row + 12];
                                }
                                float centerX = worldCenter[0];
                                float centerZ = worldCenter[2];
                                float tx = pose.tx();
                                float tz = pose.tz();
                                double radians = Math.toRadians(angle);
                                float cos = (float) Math.cos(radians);
                                float sin = (float) Math.sin(radians);
                                float dx = centerX - tx;
                                float dz = centerZ - tz;
                                // delta is the center's new position minus its old one, after
                                // turning the camera-to-center vector by angle about the vertical
                                // axis. Example: angle 90 with dx 1 and dz 0 moves the center to
                                // (tx, tz - 1), so delta is (-1, -1).
                                float[] delta = {sin * dz + (cos * dx + tx) - centerX, cos * dz + (tz - sin * dx) - centerZ};
                                alignment.scaleX = unrotate[2] * delta[1] + unrotate[0] * delta[0] + alignment.scaleX;
                                alignment.scaleZ = unrotate[10] * delta[1] + unrotate[8] * delta[0] + alignment.scaleZ;
                                // The same angle is added to yawOffset, so the model turns by as
                                // much as its center swings around the camera.
                                alignment.yawOffset += angle;
                                alignment.update();
                            }
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Raises or lowers the model by a tenth of delta, only while the alignment is active and
     * canAdjust() allows it. For example, delta 2 adds 0.2 to offsetY.
     */
    private Object adjustHeight(PlacementGestureController placementGestureController, float delta) {
        if (placementGestureController.getPitchListener().active && placementGestureController.canAdjust()) {
            ModelAlignment alignment = placementGestureController.getPitchListener();
            alignment.offsetY = delta * 0.1F + alignment.offsetY;
            placementGestureController.getPitchListener().update();
        }
        return Unit.INSTANCE;
    }
}
