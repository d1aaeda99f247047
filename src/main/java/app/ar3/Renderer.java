package app.ar3;

import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.jvm.functions.Function1;

/**
 * GLSurfaceView renderer of the 2D plan. It draws the current frameState (set on the UI thread by
 * OverlayUpdateTask): the plan faces (white in line mode, element colours otherwise), their
 * border and crease edges, everything above the section plane cut away, and the section
 * outlines. Markers, measurements and the point tool are drawn by MeasureOverlayView on top.
 * A new geometry is not uploaded inside a frame: frameCallback receives it, and ModelView queues
 * a GeometryRedrawTask that calls uploadGeometry on the GL thread and renders again.
 */
public final class Renderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "#version 300 es\n"
            + "uniform mat4 uMatrix;\n"
            + "uniform vec4 uColor;\n"
            + "uniform float uUseColor;\n"
            + "layout(location = 0) in vec3 aPosition;\n"
            + "layout(location = 1) in vec4 aColor;\n"
            + "out vec4 vColor;\n"
            + "out vec3 vPosition;\n"
            + "void main() {\n"
            + "  vColor = mix(uColor, aColor, uUseColor);\n"
            + "  vPosition = aPosition;\n"
            + "  gl_Position = uMatrix * vec4(aPosition, 1.0);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#version 300 es\n"
            + "precision highp float;\n"
            + "uniform vec3 uCutAxis;\n"
            + "uniform float uCeiling;\n"
            + "in vec4 vColor;\n"
            + "in vec3 vPosition;\n"
            + "out vec4 fragColor;\n"
            + "void main() {\n"
            + "  if (dot(vPosition, uCutAxis) > uCeiling || vColor.a < 0.012) discard;\n"
            + "  fragColor = vColor;\n"
            + "}\n";
    /** Faces meeting at a sharper angle than this (about 30°) get an edge. */
    private static final float CREASE_COS = 0.866f;

    /** The frame to draw; written on the UI thread, read on the GL thread. */
    public volatile PlanFrameState frameState;
    /** Receives a geometry that is not uploaded yet (LambdaDispatcher kind 4). */
    public Function1 frameCallback;

    // GL thread only.
    private int program;
    private int matrixLocation;
    private int colorLocation;
    private int useColorLocation;
    private int cutAxisLocation;
    private int ceilingLocation;
    private final int[] buffers = new int[4];
    private int triangleVertexCount;
    private int edgeVertexCount;
    private PlanGeometry uploaded;
    private PlanGeometry requested;
    private final float[] matrix = new float[16];

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = ShaderProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        matrixLocation = GLES30.glGetUniformLocation(program, "uMatrix");
        colorLocation = GLES30.glGetUniformLocation(program, "uColor");
        useColorLocation = GLES30.glGetUniformLocation(program, "uUseColor");
        cutAxisLocation = GLES30.glGetUniformLocation(program, "uCutAxis");
        ceilingLocation = GLES30.glGetUniformLocation(program, "uCeiling");
        // buffers[0] positions, [1] inspection colours, [2] source colours, [3] edge lines.
        GLES30.glGenBuffers(4, buffers, 0);
        // A new context has none of the old buffers.
        uploaded = null;
        requested = null;
        triangleVertexCount = 0;
        edgeVertexCount = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES30.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glClearColor(1f, 1f, 1f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        PlanFrameState frame = frameState;
        if (frame == null) return;
        MeasureState view = frame.view;
        PlanGeometry geometry = view.geometry;
        if (geometry != uploaded) {
            // Ask once per geometry; the upload comes back as a GeometryRedrawTask.
            if (geometry != requested && frameCallback != null) {
                requested = geometry;
                frameCallback.invoke(geometry);
            }
            return;
        }
        computeMatrix(view);
        GLES30.glUseProgram(program);
        GLES30.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        int depthAxis = view.depthAxis();
        float ceiling = frame.section != null ? frame.section.ceiling : view.sectionHeight;
        GLES30.glUniform3f(cutAxisLocation, depthAxis == 0 ? 1f : 0f, depthAxis == 1 ? 1f : 0f, depthAxis == 2 ? 1f : 0f);
        GLES30.glUniform1f(ceilingLocation, Math.abs(ceiling) <= Float.MAX_VALUE ? ceiling : Float.MAX_VALUE);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthFunc(GLES30.GL_LEQUAL);

        // Faces, pushed back a little so the edges on them win the depth test.
        GLES30.glEnable(GLES30.GL_POLYGON_OFFSET_FILL);
        GLES30.glPolygonOffset(1f, 1f);
        bindAttribute(0, buffers[0], 3, GLES30.GL_FLOAT, false);
        if (frame.mode == DisplayMode.WIREFRAME) {
            GLES30.glDisableVertexAttribArray(1);
            GLES30.glUniform1f(useColorLocation, 0f);
            GLES30.glUniform4f(colorLocation, 1f, 1f, 1f, 1f);
        } else {
            bindAttribute(1, buffers[frame.mode == DisplayMode.COLORS ? 1 : 2], 4, GLES30.GL_UNSIGNED_BYTE, true);
            GLES30.glUniform1f(useColorLocation, 1f);
        }
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, triangleVertexCount);
        GLES30.glDisable(GLES30.GL_POLYGON_OFFSET_FILL);
        GLES30.glDisableVertexAttribArray(1);

        // Edges: black in line mode, dark grey over colours.
        GLES30.glUniform1f(useColorLocation, 0f);
        float grey = frame.mode == DisplayMode.WIREFRAME ? 0.1f : 0.25f;
        GLES30.glUniform4f(colorLocation, grey, grey, grey, 1f);
        bindAttribute(0, buffers[3], 3, GLES30.GL_FLOAT, false);
        GLES30.glLineWidth(1f);
        GLES30.glDrawArrays(GLES30.GL_LINES, 0, edgeVertexCount);

        // Section outlines lie on the plane itself, so they are drawn without the cut and on top.
        PlanSectionMesh section = frame.section;
        if (section != null && section.outlines.length >= 6) {
            GLES30.glDisable(GLES30.GL_DEPTH_TEST);
            GLES30.glUniform1f(ceilingLocation, Float.MAX_VALUE);
            GLES30.glUniform4f(colorLocation, 0f, 0f, 0f, 1f);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
            GLES30.glEnableVertexAttribArray(0);
            GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 0, toBuffer(section.outlines));
            GLES30.glLineWidth(3f);
            GLES30.glDrawArrays(GLES30.GL_LINES, 0, section.outlines.length / 3);
            GLES30.glLineWidth(1f);
        }
        GLES30.glDisableVertexAttribArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Uploads the faces and edges of geometry. Runs on the GL thread (GeometryRedrawTask); the next
     * frame that shows this geometry draws it.
     */
    public void uploadGeometry(PlanGeometry geometry) {
        List faces = geometry.faces;
        int count = faces.size();
        FloatBuffer positions = ByteBuffer.allocateDirect(count * 9 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ByteBuffer inspection = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder());
        ByteBuffer source = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            Face face = (Face) faces.get(i);
            positions.put(face.positions, 0, 9);
            for (int v = 0; v < 3; v++) {
                putColor(inspection, face.inspectionColor);
                putColor(source, face.color);
            }
        }
        positions.position(0);
        inspection.position(0);
        source.position(0);
        float[] edges = creaseEdges(geometry);

        upload(buffers[0], positions, count * 9 * 4);
        upload(buffers[1], inspection, count * 12);
        upload(buffers[2], source, count * 12);
        upload(buffers[3], toBuffer(edges), edges.length * 4);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        triangleVertexCount = count * 3;
        edgeVertexCount = edges.length / 3;
        uploaded = geometry;
        requested = geometry;
    }

    /** ARGB to RGBA bytes. */
    private static void putColor(ByteBuffer buffer, int argb) {
        buffer.put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb).put((byte) (argb >>> 24));
    }

    private static void upload(int buffer, java.nio.Buffer data, int bytes) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, bytes, bytes == 0 ? null : data, GLES30.GL_STATIC_DRAW);
    }

    private static void bindAttribute(int location, int buffer, int size, int type, boolean normalized) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffer);
        GLES30.glEnableVertexAttribArray(location);
        GLES30.glVertexAttribPointer(location, size, type, normalized, 0, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The plan transform as a column-major matrix: the horizontal and vertical model axes go to
     * the screen as MeasureState.toScreenX/Y place them, the depth axis to NDC depth with larger
     * values (nearer the viewer) in front.
     */
    private void computeMatrix(MeasureState view) {
        int h = view.projection.horizontalAxis;
        int v = view.projection.verticalAxis;
        int d = view.depthAxis();
        float width = view.width;
        float height = view.height;
        // toScreenX/Y are linear: screen = a * model + b.
        float bx = view.toScreenX(0f), ax = view.toScreenX(1f) - bx;
        float by = view.toScreenY(0f), ay = view.toScreenY(1f) - by;
        float low = view.geometry.minimum[d];
        float high = view.geometry.maximum[d];
        float span = Math.max(high - low, 1e-3f) * 1.02f;
        float mid = (low + high) * 0.5f;
        java.util.Arrays.fill(matrix, 0f);
        matrix[h * 4] = 2f * ax / width;
        matrix[12] = 2f * bx / width - 1f;
        matrix[v * 4 + 1] = -2f * ay / height;
        matrix[13] = 1f - 2f * by / height;
        matrix[d * 4 + 2] = -2f / span;
        matrix[14] = 2f * mid / span;
        matrix[15] = 1f;
    }

    /**
     * Line segments (6 floats each) on mesh borders and creases, found per part so that touching
     * elements keep their own outlines. Endpoints are matched on a grid of a millionth of the
     * model size.
     */
    private static float[] creaseEdges(PlanGeometry geometry) {
        float extent = 0f;
        for (int a = 0; a < 3; a++) extent = Math.max(extent, geometry.maximum[a] - geometry.minimum[a]);
        double tolerance = Math.max(1e-6, extent * 1e-6);
        ArrayList<List> groups = new ArrayList<>();
        if (geometry.sources.isEmpty()) {
            groups.add(geometry.faces);
        } else {
            for (Object part : geometry.sources) {
                MeshGeometry mesh = (MeshGeometry) part;
                ArrayList<Face> triangles = new ArrayList<>(mesh.triangleIndices.length);
                for (int i = 0; i < mesh.triangleIndices.length; i++) triangles.add(mesh.getTriangle(i));
                groups.add(triangles);
            }
        }
        ArrayList<float[]> out = new ArrayList<>();
        for (List group : groups) {
            HashMap<EdgeKey, Object[]> edges = new HashMap<>();
            for (Object item : group) {
                float[] p = ((Face) item).positions;
                float[] n = normal(p);
                if (n == null) continue;
                for (int e = 0; e < 3; e++) {
                    int i = e * 3, j = ((e + 1) % 3) * 3;
                    float[] a = {p[i], p[i + 1], p[i + 2]};
                    float[] b = {p[j], p[j + 1], p[j + 2]};
                    PointKey ka = ModelUtils.snapPoint(tolerance, a);
                    PointKey kb = ModelUtils.snapPoint(tolerance, b);
                    if (ka.equals(kb)) continue;
                    EdgeKey key = ka.compareTo(kb) < 0 ? new EdgeKey(ka, kb) : new EdgeKey(kb, ka);
                    Object[] info = edges.get(key);
                    if (info == null) {
                        // {segment, first normal, count, crease}
                        edges.put(key, new Object[]{new float[]{a[0], a[1], a[2], b[0], b[1], b[2]}, n, 1, false});
                    } else {
                        float[] m = (float[]) info[1];
                        info[2] = (Integer) info[2] + 1;
                        if (m[0] * n[0] + m[1] * n[1] + m[2] * n[2] < CREASE_COS) info[3] = true;
                    }
                }
            }
            for (Object[] info : edges.values()) {
                if ((Integer) info[2] == 1 || (Boolean) info[3]) out.add((float[]) info[0]);
            }
        }
        float[] segments = new float[out.size() * 6];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, segments, i * 6, 6);
        return segments;
    }

    private static float[] normal(float[] p) {
        float ux = p[3] - p[0], uy = p[4] - p[1], uz = p[5] - p[2];
        float vx = p[6] - p[0], vy = p[7] - p[1], vz = p[8] - p[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!(length > 1e-12f)) return null;
        return new float[]{nx / length, ny / length, nz / length};
    }
}
