package app.ar3;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of ModelImportTask: the link download (HTTP, names, file type) and the 2D drawing export
 * (feature edges, section mesh, PDF).
 */
public final class ModelUtils {
    private static final int CONNECT_TIMEOUT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_JSON_BYTES = 1 << 20;
    /** Faces meeting at a sharper angle than this (about 30°) get a drawn edge between them. */
    private static final float CREASE_COS = 0.866f;
    private static final float MM_TO_PT = 72f / 25.4f;
    /** Standard drawing scales tried, largest first, when the user leaves the scale to us. */
    private static final int[] AUTO_SCALES = {20, 50, 100, 200, 500, 1000, 2000, 5000};

    private ModelUtils() {
    }

    // ---- download -------------------------------------------------------------------------

    /** BooleanTask kind 0 answers "cancelled?", the other kinds "still active?". */
    private static boolean isCancelled(BooleanTask task) {
        boolean value = (Boolean) task.invoke();
        return task.type == 0 ? value : !value;
    }

    public static void checkCancelled(BooleanTask task) {
        if (isCancelled(task)) {
            throw new CancellationException();
        }
    }

    /**
     * Makes a name safe as a file name: path separators, reserved and control characters become
     * '_', the result is trimmed and cut to 120 characters. A blank name becomes "Модель".
     */
    public static String sanitizeFileName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        String result = sb.toString().trim();
        // A name made only of dots would point at a directory.
        if (result.replace(".", "").isEmpty()) {
            return "Модель";
        }
        return result.length() > 120 ? result.substring(0, 120).trim() : result;
    }

    /** Parses an http(s) link; anything else is rejected with a readable message. */
    public static URL toUrl(String link) throws IOException {
        URL url;
        try {
            url = new URL(link);
        } catch (MalformedURLException e) {
            throw new IOException("Некорректная ссылка: " + link, e);
        }
        String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!protocol.equals("https") && !protocol.equals("http")) {
            throw new IOException("Поддерживаются только ссылки http и https");
        }
        return url;
    }

    /**
     * Opens a GET connection and returns it with a 2xx response. Redirects are followed by hand,
     * also between http and https, at most 5 times. The open connection is published in active
     * so that ExportSession.cancel can disconnect it; the caller disconnects and clears it.
     */
    public static HttpURLConnection openConnection(AtomicReference active, BooleanTask task, URL url) throws IOException {
        URL current = url;
        for (int redirects = 0; ; redirects++) {
            checkCancelled(task);
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "BIM-Inspector-Android");
            active.set(connection);
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                release(active, connection);
                checkCancelled(task);
                throw e;
            }
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                release(active, connection);
                if (location == null || redirects >= MAX_REDIRECTS) {
                    throw new IOException("Слишком много перенаправлений по ссылке");
                }
                current = toUrl(new URL(current, location).toString());
                continue;
            }
            if (code < 200 || code >= 300) {
                release(active, connection);
                if (code == 401 || code == 403 || code == 404) {
                    throw new IOException("Файл недоступен по ссылке (HTTP " + code + "). Проверьте, что ссылка публичная.");
                }
                throw new IOException("Сервер ответил HTTP " + code);
            }
            return connection;
        }
    }

    private static void release(AtomicReference active, HttpURLConnection connection) {
        connection.disconnect();
        active.compareAndSet(connection, null);
    }

    /** GET of a JSON object (at most 1 MiB). */
    public static JSONObject fetchJson(AtomicReference active, BooleanTask task, String link) throws IOException {
        HttpURLConnection connection = openConnection(active, task, toUrl(link));
        try {
            InputStream input = connection.getInputStream();
            try {
                byte[] body = readBytes(input, MAX_JSON_BYTES, false);
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } finally {
                input.close();
            }
        } catch (JSONException e) {
            throw new IOException("Некорректный ответ сервера", e);
        } finally {
            release(active, connection);
        }
    }

    /**
     * Reads up to limit bytes. With requireFull, a stream that ends earlier throws EOFException;
     * otherwise the bytes read so far are returned.
     */
    public static byte[] readBytes(InputStream input, int limit, boolean requireFull) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buffer = new byte[Math.min(limit, 8192)];
        int total = 0;
        while (total < limit) {
            int read = input.read(buffer, 0, Math.min(buffer.length, limit - total));
            if (read < 0) break;
            out.write(buffer, 0, read);
            total += read;
        }
        if (requireFull && total < limit) {
            throw new EOFException();
        }
        return out.toByteArray();
    }

    /**
     * "glb" for the binary glTF magic, "ifc" for a STEP file (ISO-10303-21, after an optional
     * UTF-8 BOM and white space), null otherwise.
     */
    public static String detectModelExtension(byte[] head) {
        if (head.length >= 4 && head[0] == 'g' && head[1] == 'l' && head[2] == 'T' && head[3] == 'F') {
            return "glb";
        }
        int start = 0;
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            start = 3;
        }
        while (start < head.length && Character.isWhitespace((char) (head[start] & 0xFF))) {
            start++;
        }
        String text = new String(head, start, head.length - start, StandardCharsets.ISO_8859_1);
        return text.startsWith("ISO-10303-21") ? "ifc" : null;
    }

    // ---- drawing geometry -----------------------------------------------------------------

    /** The point on a grid of step tolerance, as an integer key. */
    public static PointKey snapPoint(double tolerance, float[] point) {
        return new PointKey(Math.round(point[0] / tolerance), Math.round(point[1] / tolerance), Math.round(point[2] / tolerance));
    }

    /** One triangle edge met while collecting. */
    private static final class EdgeInfo {
        final float[] start;
        final float[] end;
        final float[] normal;
        int count = 1;
        boolean feature;

        EdgeInfo(float[] start, float[] end, float[] normal) {
            this.start = start;
            this.end = end;
            this.normal = normal;
        }
    }

    /**
     * Adds to out the drawing lines of one element (faces are its triangles, Face objects): edges on
     * the mesh border, creases sharper than about 30°, outline edges where the surface turns away
     * from the viewer, and the cut lines (Line.cut) where the section plane crosses the triangles.
     * Everything above the section plane is left out.
     */
    public static void collectEdges(BooleanTask task, MeasureState view, DepthBuffer depth, double tolerance, ArrayList out, List faces) {
        int axis = view.depthAxis();
        float ceiling = view.sectionHeight;
        boolean cut = Math.abs(ceiling) <= Float.MAX_VALUE;
        HashMap<EdgeKey, EdgeInfo> edges = new HashMap<>();
        int index = 0;
        for (Object item : faces) {
            if ((index++ & 1023) == 0) checkCancelled(task);
            float[] p = ((Face) item).positions;
            float[][] v = {{p[0], p[1], p[2]}, {p[3], p[4], p[5]}, {p[6], p[7], p[8]}};
            float[] normal = normal(v[0], v[1], v[2]);
            if (normal == null) continue;
            if (cut) {
                float[][] section = planeSegment(v, axis, ceiling);
                if (section != null) out.add(new Line(true, section[0], section[1]));
            }
            for (int e = 0; e < 3; e++) {
                float[] a = v[e];
                float[] b = v[(e + 1) % 3];
                PointKey ka = snapPoint(tolerance, a);
                PointKey kb = snapPoint(tolerance, b);
                if (ka.equals(kb)) continue;
                EdgeKey key = ka.compareTo(kb) < 0 ? new EdgeKey(ka, kb) : new EdgeKey(kb, ka);
                EdgeInfo info = edges.get(key);
                if (info == null) {
                    edges.put(key, new EdgeInfo(a, b, normal));
                    continue;
                }
                info.count++;
                float dot = info.normal[0] * normal[0] + info.normal[1] * normal[1] + info.normal[2] * normal[2];
                // The outline of a curved surface: one side faces the viewer, the other away.
                boolean outline = Math.signum(info.normal[axis]) != Math.signum(normal[axis]);
                if (dot < CREASE_COS || outline) info.feature = true;
            }
        }
        for (EdgeInfo info : edges.values()) {
            if (info.count != 1 && !info.feature) continue;
            float[] a = info.start;
            float[] b = info.end;
            if (cut) {
                boolean aAbove = a[axis] > ceiling;
                boolean bAbove = b[axis] > ceiling;
                if (aAbove && bAbove) continue;
                if (aAbove) a = lerpToPlane(b, a, axis, ceiling);
                else if (bAbove) b = lerpToPlane(a, b, axis, ceiling);
            }
            // Edges running along the view direction shrink to a point in the drawing.
            if (Math.hypot(depth.screenX(a) - depth.screenX(b), depth.screenY(a) - depth.screenY(b)) < 0.05) continue;
            out.add(new Line(false, a, b));
        }
    }

    /**
     * The section mesh of a plan: the triangles of faces (Face objects) clipped to the part at or
     * below ceiling on axis, 9 floats each, and the cut outlines on the plane, 6 floats per
     * segment. In the colour modes nearly transparent faces are skipped. With an infinite ceiling
     * nothing is clipped and there are no outlines. Null when nothing remains.
     */
    public static PlanSectionMesh buildMesh(PlanGeometry model, float ceiling, DisplayMode mode, List faces, int axis, BooleanTask task) {
        boolean cut = Math.abs(ceiling) <= Float.MAX_VALUE && ceiling < model.maximum[axis];
        FloatList triangles = new FloatList();
        FloatList outlines = new FloatList();
        int index = 0;
        for (Object item : faces) {
            if ((index++ & 1023) == 0) checkCancelled(task);
            Face face = (Face) item;
            if (mode != DisplayMode.WIREFRAME && (mode == DisplayMode.COLORS ? face.inspectionColor : face.color) >>> 24 < 3) {
                continue;
            }
            float[] p = face.positions;
            float[][] v = {{p[0], p[1], p[2]}, {p[3], p[4], p[5]}, {p[6], p[7], p[8]}};
            if (!cut) {
                triangles.add(p, 9);
                continue;
            }
            // Clip the triangle against depth <= ceiling (Sutherland-Hodgman, one plane).
            ArrayList<float[]> polygon = new ArrayList<>(4);
            for (int i = 0; i < 3; i++) {
                float[] a = v[i];
                float[] b = v[(i + 1) % 3];
                boolean aIn = a[axis] <= ceiling;
                boolean bIn = b[axis] <= ceiling;
                if (aIn) polygon.add(a);
                if (aIn != bIn) polygon.add(lerpToPlane(aIn ? a : b, aIn ? b : a, axis, ceiling));
            }
            for (int i = 1; i + 1 < polygon.size(); i++) {
                triangles.add(polygon.get(0), 3);
                triangles.add(polygon.get(i), 3);
                triangles.add(polygon.get(i + 1), 3);
            }
            float[][] section = planeSegment(v, axis, ceiling);
            if (section != null) {
                outlines.add(section[0], 3);
                outlines.add(section[1], 3);
            }
        }
        if (triangles.size == 0 && outlines.size == 0) return null;
        return new PlanSectionMesh(ceiling, triangles.toArray(), outlines.toArray(), axis);
    }

    /** Unit normal of a triangle, null when it is degenerate. */
    private static float[] normal(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!(length > 1e-12f)) return null;
        return new float[]{nx / length, ny / length, nz / length};
    }

    /** The point on segment inside-outside where it meets the plane coordinate value on axis. */
    private static float[] lerpToPlane(float[] inside, float[] outside, int axis, float value) {
        float t = (value - inside[axis]) / (outside[axis] - inside[axis]);
        float[] point = new float[3];
        for (int i = 0; i < 3; i++) point[i] = inside[i] + (outside[i] - inside[i]) * t;
        point[axis] = value;
        return point;
    }

    /** The segment where a triangle crosses the plane, or null when it does not cross it. */
    private static float[][] planeSegment(float[][] v, int axis, float value) {
        float[][] ends = new float[2][];
        int found = 0;
        for (int i = 0; i < 3 && found < 2; i++) {
            float[] a = v[i];
            float[] b = v[(i + 1) % 3];
            if ((a[axis] <= value) != (b[axis] <= value)) {
                ends[found++] = lerpToPlane(a[axis] <= value ? a : b, a[axis] <= value ? b : a, axis, value);
            }
        }
        return found == 2 ? ends : null;
    }

    /** Growable float array. */
    private static final class FloatList {
        float[] data = new float[1024];
        int size;

        void add(float[] values, int count) {
            if (size + count > data.length) {
                data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + count));
            }
            System.arraycopy(values, 0, data, size, count);
            size += count;
        }

        float[] toArray() {
            return java.util.Arrays.copyOf(data, size);
        }
    }

    // ---- PDF ------------------------------------------------------------------------------

    /**
     * Writes the drawing as a one-page PDF: A4 or A3 (options.a3), landscape when the drawing is
     * wider than tall, at 1:options.scale (model units are metres; 0 = the largest standard scale
     * that fits), reduced to fit the sheet when it does not. Visible edges are thin, cut lines and section outlines thick; the dimensions
     * (PlanDimension items of this projection) are drawn with their length in mm; options.grid adds a
     * 1 m grid (coarser when it would be denser than 5 mm). A title line runs along the bottom.
     */
    public static void writeDrawing(OutputStream out, MeasureState view, Drawing drawing, ArrayList dimensions, GridOptions options, String title) throws IOException {
        ModelElement projection = view.projection;
        int h = projection.horizontalAxis;
        int v = projection.verticalAxis;
        // Keep the screen orientation of the plan: +1 or -1 per paper axis (paper y grows down).
        float signX = Math.signum(view.toScreenX(1f) - view.toScreenX(0f));
        float signY = Math.signum(view.toScreenY(1f) - view.toScreenY(0f));
        if (signX == 0f) signX = 1f;
        if (signY == 0f) signY = 1f;

        float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (Object item : drawing.lines) {
            Line line = (Line) item;
            extend(bounds, line.start[h] * signX, line.start[v] * signY);
            extend(bounds, line.end[h] * signX, line.end[v] * signY);
        }
        float[] outlines = drawing.section != null ? drawing.section.outlines : new float[0];
        for (int i = 0; i + 2 < outlines.length; i += 3) {
            extend(bounds, outlines[i + h] * signX, outlines[i + v] * signY);
        }
        if (bounds[0] > bounds[2]) {
            // Nothing to draw: an empty sheet around the model bounds.
            float[] min = view.geometry.minimum;
            float[] max = view.geometry.maximum;
            extend(bounds, min[h] * signX, min[v] * signY);
            extend(bounds, max[h] * signX, max[v] * signY);
        }
        float spanX = Math.max(bounds[2] - bounds[0], 1e-3f);
        float spanY = Math.max(bounds[3] - bounds[1], 1e-3f);

        float shortSide = options.a3 ? 297f : 210f;
        float longSide = options.a3 ? 420f : 297f;
        boolean landscape = spanX >= spanY;
        float paperW = landscape ? longSide : shortSide;
        float paperH = landscape ? shortSide : longSide;
        float margin = 10f;
        float titleHeight = 12f;
        float areaW = paperW - 2 * margin;
        float areaH = paperH - 2 * margin - titleHeight;

        // Millimetres of paper per metre of model. Scale 0 picks the largest standard scale that
        // fits the sheet.
        int requested = options.scale;
        if (requested <= 0) {
            requested = AUTO_SCALES[AUTO_SCALES.length - 1];
            for (int candidate : AUTO_SCALES) {
                if (spanX * 1000f / candidate <= areaW && spanY * 1000f / candidate <= areaH) {
                    requested = candidate;
                    break;
                }
            }
        }
        float mmPerUnit = 1000f / requested;
        boolean reduced = false;
        if (spanX * mmPerUnit > areaW || spanY * mmPerUnit > areaH) {
            mmPerUnit = Math.min(areaW / spanX, areaH / spanY);
            reduced = true;
        }
        float offsetX = margin + (areaW - spanX * mmPerUnit) / 2f;
        float offsetY = margin + (areaH - spanY * mmPerUnit) / 2f;
        float k = mmPerUnit * MM_TO_PT;
        float x0 = offsetX * MM_TO_PT - bounds[0] * k;
        float y0 = offsetY * MM_TO_PT - bounds[1] * k;

        PdfDocument document = new PdfDocument();
        try {
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    Math.round(paperW * MM_TO_PT), Math.round(paperH * MM_TO_PT), 1).create();
            PdfDocument.Page page = document.startPage(info);
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);

            if (options.grid) {
                float step = 1f;
                while (step * mmPerUnit < 5f) step *= step == 1f ? 5f : 2f;
                paint.setColor(Color.rgb(215, 220, 226));
                paint.setStrokeWidth(0.1f * MM_TO_PT);
                float left = offsetX * MM_TO_PT, top = offsetY * MM_TO_PT;
                float right = left + spanX * k, bottom = top + spanY * k;
                for (float g = (float) Math.ceil(bounds[0] / step) * step; g <= bounds[2]; g += step) {
                    canvas.drawLine(x0 + g * k, top, x0 + g * k, bottom, paint);
                }
                for (float g = (float) Math.ceil(bounds[1] / step) * step; g <= bounds[3]; g += step) {
                    canvas.drawLine(left, y0 + g * k, right, y0 + g * k, paint);
                }
            }

            paint.setColor(Color.BLACK);
            for (Object item : drawing.lines) {
                Line line = (Line) item;
                paint.setStrokeWidth((line.cut ? 0.5f : 0.18f) * MM_TO_PT);
                canvas.drawLine(x0 + line.start[h] * signX * k, y0 + line.start[v] * signY * k,
                        x0 + line.end[h] * signX * k, y0 + line.end[v] * signY * k, paint);
            }
            paint.setStrokeWidth(0.5f * MM_TO_PT);
            for (int i = 0; i + 5 < outlines.length; i += 6) {
                canvas.drawLine(x0 + outlines[i + h] * signX * k, y0 + outlines[i + v] * signY * k,
                        x0 + outlines[i + 3 + h] * signX * k, y0 + outlines[i + 3 + v] * signY * k, paint);
            }

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.BLACK);
            text.setTextSize(2.5f * MM_TO_PT);
            paint.setColor(Color.rgb(25, 103, 210));
            paint.setStrokeWidth(0.18f * MM_TO_PT);
            text.setColor(Color.rgb(25, 103, 210));
            for (Object item : dimensions) {
                PlanDimension dimension = (PlanDimension) item;
                if (dimension.projection != projection) continue;
                float ax = x0 + dimension.start[h] * signX * k, ay = y0 + dimension.start[v] * signY * k;
                float bx = x0 + dimension.end[h] * signX * k, by = y0 + dimension.end[v] * signY * k;
                canvas.drawLine(ax, ay, bx, by, paint);
                // End ticks across the line, 1.5 mm each way.
                float length = (float) Math.hypot(bx - ax, by - ay);
                if (length > 0f) {
                    float nx = -(by - ay) / length * 1.5f * MM_TO_PT;
                    float ny = (bx - ax) / length * 1.5f * MM_TO_PT;
                    canvas.drawLine(ax - nx, ay - ny, ax + nx, ay + ny, paint);
                    canvas.drawLine(bx - nx, by - ny, bx + nx, by + ny, paint);
                }
                // Dimensions are written in millimetres.
                String label = String.valueOf(Math.round(dimension.length() * 1000f));
                canvas.drawText(label, (ax + bx) / 2f - text.measureText(label) / 2f, (ay + by) / 2f - 1f * MM_TO_PT, text);
            }

            // Title line: name, view, scale.
            text.setColor(Color.BLACK);
            text.setTextSize(3.5f * MM_TO_PT);
            float baseline = (paperH - margin - 3f) * MM_TO_PT;
            String scaleText = reduced
                    ? "М 1:" + Math.round(1000f / mmPerUnit) + " (уменьшено по листу)"
                    : "М 1:" + requested;
            String caption = (title == null || title.isEmpty() ? "" : title + " · ") + projection.label + " · " + scaleText;
            canvas.drawText(caption, margin * MM_TO_PT, baseline, text);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(0.25f * MM_TO_PT);
            canvas.drawLine(margin * MM_TO_PT, (paperH - margin - titleHeight + 2f) * MM_TO_PT,
                    (paperW - margin) * MM_TO_PT, (paperH - margin - titleHeight + 2f) * MM_TO_PT, paint);

            document.finishPage(page);
            document.writeTo(out);
        } finally {
            document.close();
        }
    }

    private static void extend(float[] bounds, float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) return;
        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.min(bounds[1], y);
        bounds[2] = Math.max(bounds[2], x);
        bounds[3] = Math.max(bounds[3], y);
    }
}
