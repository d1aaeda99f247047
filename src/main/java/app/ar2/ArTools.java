package app.ar2;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.util.List;

import app.ar3.Box;
import app.qr.NearestPoint;
import app.qr.Triangle;
import app.qr.Vector3;
import app.spatial.SpatialIndex;
import kotlin.jvm.internal.Ref;

/**
 * Small holder shared by the AR code:
 * kind 0 holds the AR activity as {@link #target} and forwards the render loop's callbacks to it;
 * kind 13 holds a callout's drag state (app.ar3.DragState) in {@link #target};
 * the triangle form holds an element surface with its {@link #index} for nearest-point queries.
 * The statics are the callout layout helpers and the nearest-point search.
 */
public final class ArTools {
    public final int kind;
    public Object target;
    public final SpatialIndex index;

    public ArTools(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.index = null;
    }

    /** An element surface: the triangles and their BVH. */
    public ArTools(List<Triangle> triangles) {
        this.kind = -1;
        this.target = triangles;
        this.index = new SpatialIndex(triangles);
    }

    private ARPlacementActivity host() {
        return (ARPlacementActivity) target;
    }

    // ---- AR host callbacks (kind 0), called on the GL thread by ARRenderCoordinator

    public void onTrackingStateChanged(TrackingState state) {
        host().onTrackingStateChanged(state);
    }

    public void showMessage(String message) {
        host().showMessage(message);
    }

    public void logDebugState(String line) {
        host().logDebugState(line);
    }

    public void applyPose(Pose cameraPose, boolean ready) {
        host().applyPose(cameraPose, ready);
    }

    public void updateLocalAr(Session session, Frame frame) {
        host().updateLocalAr(session, frame);
    }

    public void drawScenePlanes(Session session, Frame frame) {
        host().drawScenePlanes(session, frame);
    }

    public void updatePlacement(Frame frame) {
        host().updatePlacement(frame);
    }

    public boolean isReady() {
        return host().isReady();
    }

    public void clearPendingFlag() {
        host().clearPendingFlag();
    }

    // ---- callout layout

    /** True when the rectangle at (x, y) of the given size overlaps none of the placed boxes. */
    public static boolean isRectClear(List placedBoxes, float width, float height, float x, float y) {
        for (Object item : placedBoxes) {
            Box box = (Box) item;
            if (x < box.right && x + width > box.left && y < box.bottom && y + height > box.top) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves from the previous value toward the target by the blend fraction. Without a previous
     * value the target is taken as is; a change within deadZone keeps the previous value, so a
     * callout does not jitter by a few pixels.
     */
    public static float smoothValue(float deadZone, float blend, Float previous, float target) {
        if (previous == null) return target;
        float from = previous;
        if (Math.abs(target - from) <= deadZone) return from;
        return from + (target - from) * blend;
    }

    // ---- surface search

    /**
     * Finds the surface point nearest to {@code point} within {@code maxDistance}. On a hit,
     * {@code out} receives the NearestPoint and {@code maxDistance} shrinks to its distance, so
     * farther nodes are skipped.
     */
    public static void searchNearestSegment(Ref.DoubleRef maxDistance, Vector3 point, Ref.ObjectRef out, SpatialIndex node) {
        if (node == null || node.distanceTo(point) > maxDistance.element) return;
        if (node.triangles != null) {
            for (Triangle triangle : node.triangles) {
                NearestPoint nearest = SpatialIndex.closestPoint(triangle, point);
                if (nearest.distance <= maxDistance.element) {
                    maxDistance.element = nearest.distance;
                    out.element = nearest;
                }
            }
            return;
        }
        // The nearer child first, so the bound shrinks before the other one is tested.
        if (node.left.distanceTo(point) <= node.right.distanceTo(point)) {
            searchNearestSegment(maxDistance, point, out, node.left);
            searchNearestSegment(maxDistance, point, out, node.right);
        } else {
            searchNearestSegment(maxDistance, point, out, node.right);
            searchNearestSegment(maxDistance, point, out, node.left);
        }
    }
}
