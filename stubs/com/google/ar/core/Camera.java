// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

/**
 * The device camera. Its pose, tracking state and intrinsics are plain state that the screen or a
 * test sets; the view matrix is the inverse of the pose and the projection follows the intrinsics.
 */
public class Camera {
    private Pose pose = Pose.IDENTITY;
    private TrackingState trackingState = TrackingState.TRACKING;
    private TrackingFailureReason trackingFailureReason = TrackingFailureReason.NONE;
    private CameraIntrinsics textureIntrinsics = new CameraIntrinsics(
            new float[] {500f, 500f}, new float[] {320f, 240f}, new int[] {640, 480});

    private byte[] image;

    Camera() {
    }

    /**
     * Stand-in control: the luma of the CPU camera image that frames hand out from now on
     * (width x height of the image intrinsics, row by row), or null for none.
     */
    public void setImage(byte[] luma) {
        this.image = luma;
    }

    byte[] getImage() {
        return image;
    }

    /** Stand-in control: moves the camera (camera-to-world pose; it looks along its -Z axis). */
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    /** Stand-in control: the tracking state and the reason reported while not tracking. */
    public void setTrackingState(TrackingState state, TrackingFailureReason reason) {
        this.trackingState = state;
        this.trackingFailureReason = reason;
    }

    /** Stand-in control: the intrinsics of the camera texture. */
    public void setTextureIntrinsics(CameraIntrinsics intrinsics) {
        this.textureIntrinsics = intrinsics;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return trackingFailureReason;
    }

    public CameraIntrinsics getTextureIntrinsics() {
        return textureIntrinsics;
    }

    /** Intrinsics of the CPU camera image; the stand-in's image has the texture's geometry. */
    public CameraIntrinsics getImageIntrinsics() {
        return textureIntrinsics;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        pose.inverse().toMatrix(viewMatrix, offset);
    }

    /** Column-major OpenGL projection of the pinhole intrinsics between near and far. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float[] f = textureIntrinsics.getFocalLength();
        float[] c = textureIntrinsics.getPrincipalPoint();
        int[] size = textureIntrinsics.getImageDimensions();
        float w = size[0], h = size[1];
        for (int i = 0; i < 16; i++) dest[offset + i] = 0f;
        dest[offset] = 2f * f[0] / w;
        dest[offset + 5] = 2f * f[1] / h;
        dest[offset + 8] = 1f - 2f * c[0] / w;
        dest[offset + 9] = 2f * c[1] / h - 1f;
        dest[offset + 10] = -(far + near) / (far - near);
        dest[offset + 11] = -1f;
        dest[offset + 14] = -2f * far * near / (far - near);
    }
}
