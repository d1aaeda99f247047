// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/** A point on the depth map. The stand-in's hit tests meet planes only, so they never return one. */
public class DepthPoint implements Trackable {
    DepthPoint() {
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
