package app.ar3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import kotlin.Pair;

/**
 * Canvas layer above the plan's GL surface. It draws what the GL renderer does not, from the same
 * PlanFrameState: the QR markers, the tracked camera position and direction, the dimension lines
 * of the measure tool, the snapped segment and the point-identification tool (cross, snapped
 * point and drag handle). It takes no touches; ModelView handles them.
 */
public final class MeasureOverlayView extends View {
    private static final int ACCENT = 0xFF6D36D9;
    private static final int DARK = 0xFF202329;
    private static final int CAMERA = 0xFF1E88E5;
    private static final int SNAP = 0xFFF57C00;

    public MeasureTool measurements;
    public PlanFrameState state;

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MeasureOverlayView(Context context) {
        super(context);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        fill.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PlanFrameState frame = state;
        if (frame == null) return;
        MeasureState view = frame.view;
        float dp = view.density;
        int h = view.projection.horizontalAxis;
        int v = view.projection.verticalAxis;
        text.setTextSize(12 * dp);

        drawMarkers(canvas, frame.markers, view, h, v, dp);
        drawCamera(canvas, frame.camera, frame.direction, view, h, v, dp);
        drawMeasurements(canvas, view, h, v, dp);

        float[] segment = frame.snapSegment;
        if (segment != null && segment.length >= 6) {
            stroke.setColor(SNAP);
            stroke.setStrokeWidth(3 * dp);
            canvas.drawLine(view.toScreenX(segment[h]), view.toScreenY(segment[v]),
                    view.toScreenX(segment[3 + h]), view.toScreenY(segment[3 + v]), stroke);
        }

        // Point tool: cross at the reading position, the found point, the drag handle.
        Pair cursor = frame.cursor;
        if (cursor != null) {
            float cx = ((Number) cursor.getFirst()).floatValue();
            float cy = ((Number) cursor.getSecond()).floatValue();
            stroke.setColor(DARK);
            stroke.setStrokeWidth(1.5f * dp);
            float arm = 10 * dp;
            canvas.drawLine(cx - arm, cy, cx + arm, cy, stroke);
            canvas.drawLine(cx, cy - arm, cx, cy + arm, stroke);
            Pair handle = frame.handle;
            if (handle != null && measurements != null) {
                float hx = ((Number) handle.getFirst()).floatValue();
                float hy = ((Number) handle.getSecond()).floatValue();
                stroke.setColor(ACCENT);
                stroke.setStrokeWidth((frame.magnifying ? 2.5f : 1.5f) * dp);
                canvas.drawLine(hx, hy, cx, cy, stroke);
                measurements.drawHandle(canvas, hx, hy, dp);
            }
        }
        Pair indicator = frame.indicator;
        if (indicator != null && frame.selected != null) {
            float ix = ((Number) indicator.getFirst()).floatValue();
            float iy = ((Number) indicator.getSecond()).floatValue();
            fill.setColor(colorOf(frame.snapKind));
            canvas.drawCircle(ix, iy, 4 * dp, fill);
            if (frame.snapLocked) {
                stroke.setColor(colorOf(frame.snapKind));
                stroke.setStrokeWidth(1.5f * dp);
                canvas.drawCircle(ix, iy, 8 * dp, stroke);
            }
        }
    }

    private static int colorOf(SnapKind kind) {
        if (kind == null) return DARK;
        switch (kind) {
            case CORNER:
                return 0xFFD32F2F;
            case CENTER:
            case MIDPOINT:
                return SNAP;
            default:
                return CAMERA;
        }
    }

    private void drawMarkers(Canvas canvas, List markers, MeasureState view, int h, int v, float dp) {
        float half = 6 * dp;
        for (Object item : markers) {
            Marker marker = (Marker) item;
            float x = view.toScreenX(marker.point[h]);
            float y = view.toScreenY(marker.point[v]);
            fill.setColor(DARK);
            canvas.drawRect(x - half, y - half, x + half, y + half, fill);
            fill.setColor(0xFFFFFFFF);
            canvas.drawRect(x - half / 2, y - half / 2, x + half / 2, y + half / 2, fill);
            text.setColor(DARK);
            canvas.drawText(marker.id, x + half + 3 * dp, y - half, text);
        }
    }

    private void drawCamera(Canvas canvas, float[] position, float[] direction, MeasureState view, int h, int v, float dp) {
        if (position == null) return;
        float x = view.toScreenX(position[h]);
        float y = view.toScreenY(position[v]);
        if (direction != null) {
            // Screen direction of the view vector, from the plan's own axis orientation.
            float dx = view.toScreenX(position[h] + direction[h]) - x;
            float dy = view.toScreenY(position[v] + direction[v]) - y;
            float length = (float) Math.hypot(dx, dy);
            if (length > 1e-6f) {
                stroke.setColor(CAMERA);
                stroke.setStrokeWidth(3 * dp);
                canvas.drawLine(x, y, x + dx / length * 28 * dp, y + dy / length * 28 * dp, stroke);
            }
        }
        fill.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, 9 * dp, fill);
        fill.setColor(CAMERA);
        canvas.drawCircle(x, y, 6 * dp, fill);
    }

    private void drawMeasurements(Canvas canvas, MeasureState view, int h, int v, float dp) {
        MeasureTool tool = measurements;
        if (tool == null) return;
        stroke.setColor(ACCENT);
        text.setColor(ACCENT);
        List segments = tool.segments;
        for (int i = 0; i < segments.size(); i++) {
            PlanDimension dimension = (PlanDimension) segments.get(i);
            // Dimensions belong to the projection they were taken in.
            if (dimension.projection != view.projection) continue;
            float ax = view.toScreenX(dimension.start[h]), ay = view.toScreenY(dimension.start[v]);
            float bx = view.toScreenX(dimension.end[h]), by = view.toScreenY(dimension.end[v]);
            stroke.setStrokeWidth(2 * dp);
            canvas.drawLine(ax, ay, bx, by, stroke);
            float length = (float) Math.hypot(bx - ax, by - ay);
            if (length > 0f) {
                float nx = -(by - ay) / length * 6 * dp;
                float ny = (bx - ax) / length * 6 * dp;
                canvas.drawLine(ax - nx, ay - ny, ax + nx, ay + ny, stroke);
                canvas.drawLine(bx - nx, by - ny, bx + nx, by + ny, stroke);
            }
            String label = ModelAxisDialogs.formatThreeDecimals(dimension.length()) + " м";
            float tx = (ax + bx) / 2f - text.measureText(label) / 2f;
            float ty = (ay + by) / 2f - 6 * dp;
            fill.setColor(0xE6FFFFFF);
            canvas.drawRect(tx - 3 * dp, ty - text.getTextSize(), tx + text.measureText(label) + 3 * dp, ty + 4 * dp, fill);
            canvas.drawText(label, tx, ty, text);
            // The endpoint being edited carries the handle.
            int selected = tool.selectedIndex;
            if (selected >= 0 && selected / 2 == i) {
                boolean start = selected % 2 == 0;
                tool.drawHandle(canvas, start ? ax : bx, start ? ay : by, dp);
            }
        }
        float[] anchor = tool.anchorPoint;
        if (anchor != null && tool.anchorMode == view.projection) {
            float x = view.toScreenX(anchor[h]);
            float y = view.toScreenY(anchor[v]);
            stroke.setStrokeWidth(2 * dp);
            canvas.drawCircle(x, y, 6 * dp, stroke);
            // While the second point is being placed, a rubber band runs to the snapped point.
            HitResult2 snap = tool.snapResult;
            if (tool.selectedIndex == -2 && snap != null) {
                canvas.drawLine(x, y, view.toScreenX(snap.point[h]), view.toScreenY(snap.point[v]), stroke);
            }
        }
    }
}
