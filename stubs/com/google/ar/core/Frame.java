// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import android.media.Image;
import com.google.ar.core.exceptions.NotYetAvailableException;
import android.graphics.ImageFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One {@link Session#update} result: the camera, the time, the planes of that moment and whether
 * the session's depth mode is on.
 */
public class Frame {
    private final Camera camera;
    private final long timestamp;
    private final boolean displayGeometryChanged;
    private final int viewWidth;
    private final int viewHeight;
    private final List<Plane> planes;
    private final boolean depthEnabled;

    Frame(Camera camera, long timestamp, boolean displayGeometryChanged, int viewWidth, int viewHeight, List<Plane> planes,
            boolean depthEnabled) {
        this.camera = camera;
        this.timestamp = timestamp;
        this.displayGeometryChanged = displayGeometryChanged;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.planes = new ArrayList<>(planes);
        this.depthEnabled = depthEnabled;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Nanoseconds, always greater than 0. */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /**
     * Converts 2D points between coordinate systems. The camera texture fills the view exactly
     * (display rotation 0, no cropping), so TEXTURE_NORMALIZED equals the normalized view and the
     * CPU image spans the same field.
     */
    public void transformCoordinates2d(Coordinates2d inputCoordinates, float[] inputVertices2d,
            Coordinates2d outputCoordinates, float[] outputVertices2d) {
        float w = viewWidth > 0 ? viewWidth : 1f;
        float h = viewHeight > 0 ? viewHeight : 1f;
        int[] image = camera.getImageIntrinsics().getImageDimensions();
        for (int i = 0; i + 1 < inputVertices2d.length; i += 2) {
            float x = inputVertices2d[i], y = inputVertices2d[i + 1];
            float u, v;
            switch (inputCoordinates) {
                case VIEW: u = x / w; v = y / h; break;
                case IMAGE_PIXELS: u = x / image[0]; v = y / image[1]; break;
                case OPENGL_NORMALIZED_DEVICE_COORDINATES: u = (x + 1f) / 2f; v = (1f - y) / 2f; break;
                default: u = x; v = y; break;
            }
            switch (outputCoordinates) {
                case VIEW: x = u * w; y = v * h; break;
                case IMAGE_PIXELS: x = u * image[0]; y = v * image[1]; break;
                case OPENGL_NORMALIZED_DEVICE_COORDINATES: x = u * 2f - 1f; y = 1f - v * 2f; break;
                default: x = u; y = v; break;
            }
            outputVertices2d[i] = x;
            outputVertices2d[i + 1] = y;
        }
    }

    /**
     * Intersects the ray with the front side of each tracked plane and keeps the hits inside the
     * plane's rectangle, nearest first. The hit pose has the plane's orientation.
     */
    public List<HitResult> hitTest(float[] origin3, int originOffset, float[] direction3, int directionOffset) {
        float ox = origin3[originOffset], oy = origin3[originOffset + 1], oz = origin3[originOffset + 2];
        float dx = direction3[directionOffset], dy = direction3[directionOffset + 1], dz = direction3[directionOffset + 2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        List<HitResult> hits = new ArrayList<>();
        if (length == 0f) return hits;
        for (Plane plane : planes) {
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) continue;
            Pose center = plane.getCenterPose();
            float[] n = center.getYAxis();
            float denom = n[0] * dx + n[1] * dy + n[2] * dz;
            if (denom >= 0f) continue;
            float t = (n[0] * (center.tx() - ox) + n[1] * (center.ty() - oy) + n[2] * (center.tz() - oz)) / denom;
            if (t < 0f) continue;
            Pose hitPose = new Pose(new float[] {ox + t * dx, oy + t * dy, oz + t * dz}, center.getRotationQuaternion());
            if (!plane.isPoseInPolygon(hitPose)) continue;
            hits.add(new HitResult(t * length, hitPose, plane));
        }
        Collections.sort(hits, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    /**
     * The image the camera was given ({@link Camera#setImage}); without one this throws, as ARCore
     * does while no image is available yet.
     */
    public Image acquireCameraImage() throws NotYetAvailableException {
        byte[] luma = camera.getImage();
        if (luma == null) throw new NotYetAvailableException("No camera image");
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        return new ArImage(size[0], size[1], luma, timestamp);
    }

    /** The stand-in measures raw depth only (below); the smoothed depth image is never ready. */
    public Image acquireDepthImage16Bits() throws NotYetAvailableException {
        throw new NotYetAvailableException("No depth data");
    }

    /** The raw depth map ({@link #depthMillimetres}) as DEPTH16, native byte order. */
    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        short[] depth = depthMillimetres();
        ByteBuffer bytes = ByteBuffer.allocate(depth.length * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(depth);
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        return new ArImage(ImageFormat.DEPTH16, size[0] / 4, size[1] / 4, 2, bytes.array(), timestamp);
    }

    /** Y8 confidence of the raw depth map: 255 where a plane was measured, 0 elsewhere. */
    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        short[] depth = depthMillimetres();
        byte[] confidence = new byte[depth.length];
        for (int i = 0; i < depth.length; i++) confidence[i] = depth[i] != 0 ? (byte) 255 : 0;
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        return new ArImage(ImageFormat.Y8, size[0] / 4, size[1] / 4, 1, confidence, timestamp);
    }

    /**
     * The depth the camera measures of the frame's planes, for a map a quarter of the image's width
     * and height: pixel (x, y) looks along the image ray through (4x, 4y); its value is the distance
     * along the camera's -Z to the nearest tracked plane that ray meets inside the plane's rectangle,
     * from either side, in millimetres (0: none within 65.535 m). Only while the session's depth mode
     * is on, as ARCore gives depth.
     */
    private short[] depthMillimetres() throws NotYetAvailableException {
        if (!depthEnabled) throw new NotYetAvailableException("Depth mode is off");
        CameraIntrinsics intrinsics = camera.getImageIntrinsics();
        int[] size = intrinsics.getImageDimensions();
        float[] f = intrinsics.getFocalLength(), c = intrinsics.getPrincipalPoint();
        int width = size[0] / 4, height = size[1] / 4;
        Pose pose = camera.getPose();
        float ox = pose.tx(), oy = pose.ty(), oz = pose.tz();
        short[] depth = new short[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The ray's camera-space z is -1, so its parameter at a hit is the depth.
                float[] d = pose.rotateVector(new float[] {(4 * x - c[0]) / f[0], (c[1] - 4 * y) / f[1], -1f});
                float nearest = Float.POSITIVE_INFINITY;
                for (Plane plane : planes) {
                    if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) continue;
                    Pose center = plane.getCenterPose();
                    float[] n = center.getYAxis();
                    float denom = n[0] * d[0] + n[1] * d[1] + n[2] * d[2];
                    if (denom == 0f) continue;
                    float t = (n[0] * (center.tx() - ox) + n[1] * (center.ty() - oy) + n[2] * (center.tz() - oz)) / denom;
                    if (t <= 0f || t >= nearest) continue;
                    if (plane.isPoseInPolygon(Pose.makeTranslation(ox + t * d[0], oy + t * d[1], oz + t * d[2]))) nearest = t;
                }
                if (nearest * 1000f <= 65535f) depth[y * width + x] = (short) Math.round(nearest * 1000f);
            }
        }
        return depth;
    }
}
