// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

public class HitResult {
    private final float distance;
    private final Pose hitPose;
    private final Trackable trackable;

    HitResult(float distance, Pose hitPose, Trackable trackable) {
        this.distance = distance;
        this.hitPose = hitPose;
        this.trackable = trackable;
    }

    /** Distance from the ray origin to the hit, in meters. */
    public float getDistance() {
        return distance;
    }

    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
