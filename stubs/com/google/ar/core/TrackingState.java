// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
