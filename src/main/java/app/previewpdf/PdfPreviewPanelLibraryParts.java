package app.previewpdf;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Library parts that R8 merged into PdfPreviewPanel: a copy of Material's
 * ShapeAppearancePathProvider (calculatePath with its corner and edge buffers, set up by the
 * no-argument constructor). It uses package-private Material members (ShapePath, CornerSize,
 * treatment and shadow internals), cannot compile against the public API and no app code calls it;
 * the public API is ShapeAppearancePathProvider.getInstance().calculatePath(...). Kept here
 * unchanged, out of the build.
 */
final class PdfPreviewPanelLibraryParts {
    // Each field holds either the PDF panel state or the corner/edge path state, depending on the constructor used.
    public final Object activityOrCornerPaths;
    public final Object firstCallbackOrCornerTransforms;
    public final Object secondCallbackOrEdgeTransforms;
    public final Object previewDirOrPointF;
    public final Object exportFileOrOverlappedEdgePath;
    public final Object prefsOrBoundsPath;
    public Object paperSizeOrShapePath;
    public Serializable orientationOrScratch;
    public final Object pdfLauncherOrScratch;
    public final Object previewButtonOrEdgePath;
    public Object dialogOrCornerPath;
    public boolean exportingOrCheckIntersection;


    /**
     * Builds a shape model's outline inside bounds into path, as four corners and four edges, and
     * records shadow operations on the listener's drawable when a listener is given. Only an
     * instance from the no-argument constructor works here; the other one's fields fail these
     * casts.
     */
    public void calculatePath(ShapeAppearanceModel model, float interpolation, RectF bounds, n3.l_2 pathListener, Path path) {
        Matrix[] edgeTransforms = (Matrix[]) secondCallbackOrEdgeTransforms;
        float[] scratch = (float[]) orientationOrScratch;
        ShapePath[] cornerPaths = (ShapePath[]) activityOrCornerPaths;
        Matrix[] cornerTransforms = (Matrix[]) firstCallbackOrCornerTransforms;
        path.rewind();
        Path overlappedEdgePath = (Path) exportFileOrOverlappedEdgePath;
        overlappedEdgePath.rewind();
        Path boundsPath = (Path) prefsOrBoundsPath;
        boundsPath.rewind();
        boundsPath.addRect(bounds, Path.Direction.CW);
        // This first pass sets up every corner shape and both transforms before anything is drawn.
        // The second loop also reads the next corner's transform (index + 1, wrapping to 0), so
        // all four must be ready.
        for (int index = 0; index < 4; index++) {
            PointF point = (PointF) previewDirOrPointF;
            // Indices run clockwise from the top right: 0 is top right, 1 bottom right, 2 bottom
            // left and 3 top left. Size, treatment, anchor point and edge below must all follow
            // this same order.
            CornerSize size = index != 1 ? index != 2 ? index != 3 ? model.topRightCornerSize : model.topLeftCornerSize : model.bottomLeftCornerSize : model.bottomRightCornerSize;
            r.a_2 treatment;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        treatment = model.topRightCorner;
                    } else {
                        treatment = model.topLeftCorner;
                    }
                } else {
                    treatment = model.bottomLeftCorner;
                }
            } else {
                treatment = model.bottomRightCorner;
            }
            ShapePath cornerPath = cornerPaths[index];
            treatment.E(cornerPath, interpolation, size.getCornerSize(bounds));
            int next = index + 1;
            // The rotation is (index + 1) % 4 * 90, so corners 0 to 3 get 90, 180, 270 and 0
            // degrees.
            float angle = next % 4 * 90;
            cornerTransforms[index].reset();
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        point.set(bounds.right, bounds.top);
                    } else {
                        point.set(bounds.left, bounds.top);
                    }
                } else {
                    point.set(bounds.left, bounds.bottom);
                }
            } else {
                point.set(bounds.right, bounds.bottom);
            }
            // Each corner is built in its own local frame. Because of translate followed by
            // preRotate, it is rotated there first and then moved to its bounds corner.
            cornerTransforms[index].setTranslate(point.x, point.y);
            cornerTransforms[index].preRotate(angle);
            ShapePath currentCorner = cornerPaths[index];
            scratch[0] = currentCorner.endX;
            scratch[1] = currentCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            edgeTransforms[index].reset();
            // The edge after a corner starts where that corner ends, so its transform is anchored
            // at the corner's mapped end point with the same rotation.
            edgeTransforms[index].setTranslate(scratch[0], scratch[1]);
            edgeTransforms[index].preRotate(angle);
        }
        for (int index = 0; index < 4; index++) {
            ShapePath cornerPath = cornerPaths[index];
            scratch[0] = cornerPath.startX;
            scratch[1] = cornerPath.startY;
            cornerTransforms[index].mapPoints(scratch);
            // Only the first corner opens the contour. Each later corner is joined to the previous
            // edge's end by a straight line.
            if (index == 0) {
                path.moveTo(scratch[0], scratch[1]);
            } else {
                path.lineTo(scratch[0], scratch[1]);
            }
            cornerPaths[index].applyToPath(cornerTransforms[index], path);
            if (pathListener != null) {
                ShapePath shadowPath = cornerPaths[index];
                Matrix transform = cornerTransforms[index];
                MaterialShapeDrawable drawable = (MaterialShapeDrawable) pathListener.b;
                BitSet incompatibleShadowOps = drawable.containsIncompatibleShadowOp;
                // Bits 0 to 3 of this set track corners and bits 4 to 7 track edges.
                incompatibleShadowOps.set(index, false);
                ShadowCompatOperation[] cornerOperations = drawable.cornerShadowOperation;
                shadowPath.addConnectingShadowIfNecessary(shadowPath.endShadowAngle);
                // The matrix and the operation list are copied because the corner shapes and
                // transforms are rewritten on every call. The stored shadow operation must keep
                // this call's values.
                Matrix transformCopy = new Matrix(transform);
                ArrayList operations = new ArrayList(shadowPath.shadowCompatOperations);
                cornerOperations[index] = new TransformedShadowOperation(operations, transformCopy);
            }
            Path edgePath = (Path) previewButtonOrEdgePath;
            ShapePath shapePath = (ShapePath) paperSizeOrShapePath;
            int next = index + 1;
            int nextIndex = next % 4;
            ShapePath currentCorner = cornerPaths[index];
            scratch[0] = currentCorner.endX;
            scratch[1] = currentCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            float[] nextScratch = (float[]) pdfLauncherOrScratch;
            ShapePath nextCorner = cornerPaths[nextIndex];
            nextScratch[0] = nextCorner.startX;
            nextScratch[1] = nextCorner.startY;
            cornerTransforms[nextIndex].mapPoints(nextScratch);
            // Edge length is the gap between this corner's end and the next corner's start, less
            // 0.001 and never below zero. For example, points 100 px apart give 99.999.
            float edgeLength = Math.max((float) Math.hypot(scratch[0] - nextScratch[0], scratch[1] - nextScratch[1]) - 0.001F, 0.0F);
            ShapePath edgeStartCorner = cornerPaths[index];
            scratch[0] = edgeStartCorner.endX;
            scratch[1] = edgeStartCorner.endY;
            cornerTransforms[index].mapPoints(scratch);
            // Edges 0 and 2 are vertical, so their offset is measured along y from the bounds
            // centre; edges 1 and 3 use x. For example, centre y 100 with the edge start at y 20
            // gives 80.
            float edgeCenter = index != 1 && index != 3 ? Math.abs(bounds.centerY() - scratch[1]) : Math.abs(bounds.centerX() - scratch[0]);
            // One ShapePath buffer serves all four edges, so it is reset to the local origin
            // before each edge is built.
            shapePath.reset(0.0F, 0.0F, 270.0F, 0.0F);
            EdgeTreatment edge;
            if (index != 1) {
                if (index != 2) {
                    if (index != 3) {
                        edge = model.rightEdge;
                    } else {
                        edge = model.topEdge;
                    }
                } else {
                    edge = model.leftEdge;
                }
            } else {
                edge = model.bottomEdge;
            }
            edge.getEdgePath(edgeLength, edgeCenter, interpolation, shapePath);
            edgePath.reset();
            shapePath.applyToPath(edgeTransforms[index], edgePath);
            // With the check on, an edge that must cross, or does cross, a neighbouring corner
            // goes into overlappedEdgePath instead of the main outline. It is merged by union once
            // the outline is closed.
            if (exportingOrCheckIntersection && (edge.forceIntersection() || pathOverlapsCorner(edgePath, index) || pathOverlapsCorner(edgePath, nextIndex))) {
                edgePath.op(edgePath, boundsPath, Path.Op.DIFFERENCE);
                scratch[0] = shapePath.startX;
                scratch[1] = shapePath.startY;
                edgeTransforms[index].mapPoints(scratch);
                overlappedEdgePath.moveTo(scratch[0], scratch[1]);
                shapePath.applyToPath(edgeTransforms[index], overlappedEdgePath);
            } else {
                shapePath.applyToPath(edgeTransforms[index], path);
            }
            if (pathListener != null) {
                Matrix transform = edgeTransforms[index];
                MaterialShapeDrawable drawable = (MaterialShapeDrawable) pathListener.b;
                drawable.containsIncompatibleShadowOp.set(index + 4, false);
                ShadowCompatOperation[] edgeOperations = drawable.edgeShadowOperation;
                shapePath.addConnectingShadowIfNecessary(shapePath.endShadowAngle);
                Matrix transformCopy = new Matrix(transform);
                // The list is copied because shapePath is reset for the next edge.
                ArrayList operations = new ArrayList(shapePath.shadowCompatOperations);
                edgeOperations[index] = new TransformedShadowOperation(operations, transformCopy);
            }
        }
        // Both contours are closed before the union. The union runs only when some edge was
        // diverted.
        path.close();
        overlappedEdgePath.close();
        if (!overlappedEdgePath.isEmpty()) {
            path.op(overlappedEdgePath, Path.Op.UNION);
        }
    }

    public boolean pathOverlapsCorner(Path edgePath, int index) {
        Path cornerPath = (Path) dialogOrCornerPath;
        // This path buffer is reused, so it is cleared before the corner is drawn into it.
        cornerPath.reset();
        ((ShapePath[]) activityOrCornerPaths)[index].applyToPath(((Matrix[]) firstCallbackOrCornerTransforms)[index], cornerPath);
        RectF bounds = new RectF();
        edgePath.computeBounds(bounds, true);
        cornerPath.computeBounds(bounds, true);
        // INTERSECT replaces edgePath with the overlap, so after this call the caller's edge path
        // holds only the overlapping part.
        edgePath.op(cornerPath, Path.Op.INTERSECT);
        edgePath.computeBounds(bounds, true);
        return !bounds.isEmpty() || bounds.width() > 1.0F && bounds.height() > 1.0F;
    }

    // Sets up the corner/edge buffers used by calculatePath.
    public PdfPreviewPanel() {
        activityOrCornerPaths = new ShapePath[4];
        firstCallbackOrCornerTransforms = new Matrix[4];
        secondCallbackOrEdgeTransforms = new Matrix[4];
        previewDirOrPointF = new PointF();
        exportFileOrOverlappedEdgePath = new Path();
        prefsOrBoundsPath = new Path();
        paperSizeOrShapePath = new ShapePath();
        orientationOrScratch = new float[2];
        pdfLauncherOrScratch = new float[2];
        previewButtonOrEdgePath = new Path();
        dialogOrCornerPath = new Path();
        // In the buffer role the corner-overlap check starts switched on.
        exportingOrCheckIntersection = true;
        for (int index = 0; index < 4; index++) {
            ((ShapePath[]) activityOrCornerPaths)[index] = new ShapePath();
            ((Matrix[]) firstCallbackOrCornerTransforms)[index] = new Matrix();
            ((Matrix[]) secondCallbackOrEdgeTransforms)[index] = new Matrix();
        }
    }
}
