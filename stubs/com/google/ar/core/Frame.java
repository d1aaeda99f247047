// Stand-in for the ARCore device service (not the real SDK).
package com.google.ar.core;

import android.media.Image;
import com.google.ar.core.exceptions.NotYetAvailableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One {@link Session#update} result: the camera, the time and the planes of that moment. */
public class Frame {
    private final Camera camera;
    private final long timestamp;
    private final boolean displayGeometryChanged;
    private final int viewWidth;
    private final int viewHeight;
    private final List<Plane> planes;

    Frame(Camera camera, long timestamp, boolean displayGeometryChanged, int viewWidth, int viewHeight, List<Plane> planes) {
        this.camera = camera;
        this.timestamp = timestamp;
        this.displayGeometryChanged = displayGeometryChanged;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.planes = new ArrayList<>(planes);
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
     * (display rotation 0, no cropping), so TEXTURE_NORMALIZED equals the normalized view.
     */
    public void transformCoordinates2d(Coordinates2d inputCoordinates, float[] inputVertices2d,
            Coordinates2d outputCoordinates, float[] outputVertices2d) {
        float w = viewWidth > 0 ? viewWidth : 1f;
        float h = viewHeight > 0 ? viewHeight : 1f;
        for (int i = 0; i + 1 < inputVertices2d.length; i += 2) {
            float x = inputVertices2d[i], y = inputVertices2d[i + 1];
            float u, v;
            switch (inputCoordinates) {
                case VIEW: u = x / w; v = y / h; break;
                case OPENGL_NORMALIZED_DEVICE_COORDINATES: u = (x + 1f) / 2f; v = (1f - y) / 2f; break;
                default: u = x; v = y; break;
            }
            switch (outputCoordinates) {
                case VIEW: x = u * w; y = v * h; break;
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

    /** The stand-in has no depth sensor. */
    public Image acquireDepthImage16Bits() throws NotYetAvailableException {
        throw new NotYetAvailableException("No depth data");
    }

    /** The stand-in has no depth sensor. */
    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        throw new NotYetAvailableException("No depth data");
    }

    /** The stand-in has no depth sensor. */
    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        throw new NotYetAvailableException("No depth data");
    }
}
