/*
 * Applies one two-point zoom and pan step to the OrbitCamera of a PlanTouchListener. dx and dy
 * give the first screen point, dz and rotX the second, and rotY the zoom ratio. The first point is
 * turned into a world pivot at the current depth. A new depth is found on a mixed log and linear
 * scale and clamped to the near plane and fit distance. The camera is then moved so the pivot sits
 * under the second point, autoFit is cleared and version is bumped.
 */
package app.ar3;

import kotlin.ranges.RangesKt;

public final class PhysicsStepTask implements Runnable {

    public final PlanTouchListener solid;

    public final float dx;

    public final float dy;

    public final float dz;

    public final float rotX;

    /**
     * Zoom ratio; a larger value lowers the target depth, and values at or below zero are
     * rejected.
     */
    public final float rotY;

    public PhysicsStepTask(PlanTouchListener it, float dx, float dy, float dz, float rotX, float rotY) {
        this.solid = it;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.rotX = rotX;
        this.rotY = rotY;
    }

    @Override
    public void run() {
        OrbitCamera camera = this.solid.controller;
        double fovTan = camera.fovTan;
        // Any non-finite input or a ratio that is not positive stops the step, because the log of
        // the ratio is taken later.
        if (!(Math.abs(this.dx) <= Float.MAX_VALUE) || !(Math.abs(this.dy) <= Float.MAX_VALUE)
                || !(Math.abs(this.dz) <= Float.MAX_VALUE) || !(Math.abs(this.rotX) <= Float.MAX_VALUE)
                || !(Math.abs(this.rotY) <= Float.MAX_VALUE) || this.rotY <= 0.0f) {
            return;
        }

        // Point under the first position, relative to the camera, at the current distance
        double startX = this.dx - camera.width * 0.5;
        double distance = camera.distance;
        double height = camera.height;
        // One pixel covers 2 * fovTan * distance / height world units. Example: height 1000,
        // fovTan 0.5 and distance 10 give 0.01 per pixel, so a point 200 px right of centre is
        // offset by 2.
        double startOffsetX = startX * 2.0 * fovTan * distance / height;
        double startOffsetY = (height * 0.5 - this.dy) * 2.0 * fovTan * distance / height;
        double posX = camera.posX;
        // The pivot is the camera position plus the offsets along the camera's in-plane axes.
        double pivotX = camera.viewZ * startOffsetY + (camera.viewX * startOffsetX + posX);
        double posY = camera.posY;
        double pivotY = camera.upX * startOffsetY + (0.0 * startOffsetX + posY);
        double posZ = camera.posZ;
        double pivotZ = camera.viewY * startOffsetX + posZ + camera.upY * startOffsetY;
        double projected = camera.projectDepth(camera.sideX * distance + posX,
                camera.sideY * distance + posY, camera.sideZ * distance + posZ);
        // With an anchor the stored distance is used as the depth; without one, the projected
        // depth of the orbit target is used.
        double currentDepth = camera.anchor != null ? camera.distance : projected;

        // Zoom on a log scale above the zoom step and linearly below it
        double zoomStep = camera.computeZoomStep();
        // Both formulas give 0 at zoomStep, so the scale is continuous. Example: zoomStep 2 and
        // depth 8 give ln 4; a ratio of 2 subtracts ln 2, so the target depth becomes 4.
        double logDepth = currentDepth >= zoomStep
                ? Math.log(currentDepth / zoomStep)
                : currentDepth / zoomStep - 1;
        double targetLog = logDepth - Math.log(this.rotY);
        double targetDepth = targetLog >= 0.0 ? Math.exp(targetLog) * zoomStep : (targetLog + 1) * zoomStep;
        double newDepth;
        if (camera.anchor == null) {
            // Kotlin's coerceIn throws IllegalArgumentException if the near plane exceeds the fit
            // distance.
            newDepth = RangesKt.coerceIn(targetDepth, camera.computeNearPlane(), camera.computeFitDistance());
        } else {
            // With an anchor, the clamp is applied to the projected depth, and the result is
            // shifted back by the gap between current and projected depth.
            newDepth = RangesKt.coerceIn(projected + targetDepth - currentDepth,
                    camera.computeNearPlane(), camera.computeFitDistance()) + currentDepth - projected;
        }
        // Offsets for the second point use a depth of at least zoomStep, so they do not shrink to
        // zero when the camera is very close.
        double effectiveDepth = Math.max(newDepth, zoomStep);

        // Keep the pivot under the second position after zooming
        double endOffsetX = (this.dz - camera.width * 0.5) * 2.0 * fovTan * effectiveDepth / camera.height;
        double endHeight = camera.height;
        double endOffsetY = (endHeight * 0.5 - this.rotX) * 2.0 * fovTan * effectiveDepth / endHeight;
        // The camera target goes along side by the old distance plus the depth change.
        double depthShift = newDepth - currentDepth + camera.distance;
        camera.moveTo(pivotX - camera.viewX * endOffsetX - camera.viewZ * endOffsetY + camera.sideX * depthShift,
                pivotY - 0.0 * endOffsetX - camera.upX * endOffsetY + camera.sideY * depthShift,
                pivotZ - camera.viewY * endOffsetX - camera.upY * endOffsetY + camera.sideZ * depthShift);
        camera.autoFit = false;
        camera.version++;
    }
}
