/*
 * Background ray pick over the meshes of an ElementSpatialIndex. Candidates whose bounding boxes
 * the ray reaches within maxDistance are ordered by SortComparator, then tested mesh by mesh for
 * the nearest hit, and the hit point with its element index goes to resultCallback. Per-element
 * distance limits and tolerances come from the two supplied functions. The index's cancelled field
 * can stop the work, and its flag is cleared when run ends by any path.
 */
package app.ar3;

import android.util.Log;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ElementSelectionTask implements Runnable {
    public final double maxDistance;
    public final ElementSpatialIndex elementIndex;
    public final HashSet candidates;
    public final double[] origin;
    public final double[] direction;
    public final ModeSwitchAction distanceFunction;
    public final LayerSampler toleranceFunction;
    public final ViewStateUpdater resultCallback;

    public ElementSelectionTask(double maxDistance, ElementSpatialIndex elementIndex, HashSet candidates, double[] origin, double[] direction, ModeSwitchAction distanceFunction, LayerSampler toleranceFunction, ViewStateUpdater resultCallback) {
        this.maxDistance = maxDistance;
        this.elementIndex = elementIndex;
        this.candidates = candidates;
        this.origin = origin;
        this.direction = direction;
        this.distanceFunction = distanceFunction;
        this.toleranceFunction = toleranceFunction;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        // Shrinks as hits are found, so each later mesh is searched only up to the nearest
        // distance found so far.
        double bestDistance = this.maxDistance;
        ElementSpatialIndex elementSpatialIndex = this.elementIndex;
        HashSet candidates = this.candidates;
        double[] origin = this.origin;
        double[] direction = this.direction;
        ModeSwitchAction distanceFunction = this.distanceFunction;
        LayerSampler toleranceFunction = this.toleranceFunction;
        ViewStateUpdater resultCallback = this.resultCallback;
        try {
            // Never taken; lets the InterruptedException handler compile, since the callees declare no checked exceptions.
            if (false) {
                throw (InterruptedException) null;
            }
            List list = elementSpatialIndex.elements();
            ArrayList boxHits = new ArrayList();
            for (Object candidate : candidates) {
                int index = ((Number) candidate).intValue();
                // Indices outside the mesh list are dropped; the box test uses the starting
                // maxDistance because no hit is known yet.
                if (index >= 0 && index < elementSpatialIndex.meshes.size() && ArSessionHelper.rayHitsBox(origin, direction, ((MeshBvh) list.get(index)).bounds, bestDistance)) {
                    boxHits.add(candidate);
                }
            }
            Iterator it = CollectionsKt.sortedWith(boxHits, new SortComparator(list, 0, origin)).iterator();
            Number bestIndex = null;
            while (it.hasNext()) {
                int index = ((Number) it.next()).intValue();
                // A cancelled index or interrupted thread ends the run with no callback at all,
                // unlike the failure path below.
                if (elementSpatialIndex.cancelled || Thread.currentThread().isInterrupted()) {
                    return;
                }
                MeshBvh meshBvh = (MeshBvh) list.get(index);
                // The search limit is the smaller of the best distance and this element's own
                // limit from distanceFunction.
                double min = Math.min(bestDistance, ((Number) distanceFunction.invoke(Integer.valueOf(index))).doubleValue());
                double tolerance = ((Number) toleranceFunction.invoke(index)).doubleValue();
                Double hitDistance = meshBvh.firstHit(origin, direction, min, tolerance);
                if (hitDistance != null && hitDistance.doubleValue() < bestDistance) {
                    bestIndex = index;
                    bestDistance = hitDistance.doubleValue();
                }
            }
            if (!elementSpatialIndex.cancelled) {
                SurfaceHit surfaceHit;
                if (bestIndex != null) {
                    int index = bestIndex.intValue();
                    float[] point = new float[3];
                    for (int i = 0; i < 3; i++) {
                        double start = origin[i];
                        // The hit point is origin plus direction times distance; for example
                        // origin (0,0,0), direction (0,0,-1) and distance 2.5 give (0,0,-2.5).
                        point[i] = (float) (direction[i] * bestDistance + start);
                    }
                    surfaceHit = new SurfaceHit(point, index);
                } else {
                    surfaceHit = null;
                }
                // A miss delivers null, so the callback must handle both a hit and null.
                resultCallback.invoke(surfaceHit);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            // Any failure still reports null unless cancelled, so the callback receives an answer.
            if (!elementSpatialIndex.cancelled) {
                resultCallback.invoke(null);
            }
            Log.w("ElementSpatialIndex", "Selection unavailable", e);
            return;
        } finally {
            // Runs on every exit, including the early cancel return, so the flag never stays set
            // after run ends.
            elementSpatialIndex.flag.set(false);
        }
    }
}
