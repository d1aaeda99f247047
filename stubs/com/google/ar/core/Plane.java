// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/** A detected plane: a rectangle of extentX by extentZ around its center pose, normal along the pose's +Y. */
public class Plane implements Trackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    /** Stand-in control: a plane for {@link Session#addPlane}. */
    public Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    /** Stand-in planes are never merged into another plane. */
    public Plane getSubsumedBy() {
        return null;
    }

    /** True if the pose, projected along the normal onto the plane, lies inside its rectangle. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2f && Math.abs(local[2]) <= extentZ / 2f;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
