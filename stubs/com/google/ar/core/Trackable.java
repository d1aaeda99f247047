// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();

    Anchor createAnchor(Pose pose);
}
