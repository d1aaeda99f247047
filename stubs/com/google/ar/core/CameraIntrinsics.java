// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/** Pinhole intrinsics of the camera image, in pixels. */
public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;
    private final int[] imageDimensions;

    /** Stand-in control: the intrinsics the {@link Camera} reports. */
    public CameraIntrinsics(float[] focalLength, float[] principalPoint, int[] imageDimensions) {
        this.focalLength = focalLength.clone();
        this.principalPoint = principalPoint.clone();
        this.imageDimensions = imageDimensions.clone();
    }

    public float[] getFocalLength() {
        return focalLength.clone();
    }

    public float[] getPrincipalPoint() {
        return principalPoint.clone();
    }

    public int[] getImageDimensions() {
        return imageDimensions.clone();
    }
}
