package app.ifc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The converter's work, for small inputs: reads an IFC (STEP physical file), takes every product
 * whose representation holds IFCFACETEDBREP solids, places it through its IFCLOCALPLACEMENT chain,
 * triangulates its polygon faces and writes one glTF 2.0 binary with a mesh and a named node per
 * product (IFC Z-up turned into glTF Y-up).
 */
final class IfcGlbConverter {

    private static final Pattern ENTITY =
            Pattern.compile("#(\\d+)\\s*=\\s*([A-Z0-9_]+)\\s*\\((.*)\\)\\s*;", Pattern.DOTALL);

    private final Map<Integer, String> types = new HashMap<>();
    private final Map<Integer, List<Object>> args = new HashMap<>();

    static byte[] convert(byte[] ifc) throws IOException {
        return new IfcGlbConverter().run(new String(ifc, StandardCharsets.UTF_8));
    }

    private byte[] run(String text) throws IOException {
        if (!text.startsWith("ISO-10303-21;")) throw new IOException("Not a STEP file");
        int data = text.indexOf("DATA;");
        if (data < 0) throw new IOException("No DATA section");
        for (String statement : text.substring(data + 5).split(";\\s*(?=#|ENDSEC)")) {
            Matcher m = ENTITY.matcher(statement.trim() + ";");
            if (!m.matches()) continue;
            int id = Integer.parseInt(m.group(1));
            types.put(id, m.group(2));
            int[] pos = {0};
            args.put(id, parseList(m.group(3) + ")", pos));
        }
        JSONArray nodes = new JSONArray();
        JSONArray meshes = new JSONArray();
        JSONArray accessors = new JSONArray();
        JSONArray views = new JSONArray();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        for (Map.Entry<Integer, List<Object>> e : args.entrySet()) {
            List<Object> a = e.getValue();
            if (a.size() < 7 || !"IFCPRODUCTDEFINITIONSHAPE".equals(typeOf(a.get(6)))) continue;
            double[][] frame = placement(a.get(5));
            List<float[]> positions = new ArrayList<>();
            List<Integer> indices = new ArrayList<>();
            for (Object rep : list(args.get(ref(a.get(6))).get(2))) {
                for (Object item : list(args.get(ref(rep)).get(3))) {
                    if (!"IFCFACETEDBREP".equals(typeOf(item))) continue;
                    for (Object face : list(args.get(ref(args.get(ref(item)).get(0))).get(0))) {
                        for (Object bound : list(args.get(ref(face)).get(0))) {
                            List<Object> loop = list(args.get(ref(args.get(ref(bound)).get(0))).get(0));
                            int first = positions.size();
                            for (Object point : loop) {
                                List<Object> c = list(args.get(ref(point)).get(0));
                                double[] p = apply(frame, num(c.get(0)), num(c.get(1)), c.size() > 2 ? num(c.get(2)) : 0);
                                positions.add(new float[]{(float) p[0], (float) p[2], (float) -p[1]});
                            }
                            for (int i = 1; i + 1 < loop.size(); i++) {
                                indices.add(first);
                                indices.add(first + i);
                                indices.add(first + i + 1);
                            }
                        }
                    }
                }
            }
            if (indices.isEmpty()) continue;
            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            ByteBuffer pb = ByteBuffer.allocate(positions.size() * 12).order(ByteOrder.LITTLE_ENDIAN);
            for (float[] p : positions) {
                for (int k = 0; k < 3; k++) {
                    pb.putFloat(p[k]);
                    min[k] = Math.min(min[k], p[k]);
                    max[k] = Math.max(max[k], p[k]);
                }
            }
            ByteBuffer ib = ByteBuffer.allocate(indices.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int i : indices) ib.putInt(i);
            try {
                int posAccessor = addView(views, accessors, bin, pb.array(), 34962, 5126, positions.size(), "VEC3");
                accessors.getJSONObject(posAccessor).put("min", new JSONArray(min)).put("max", new JSONArray(max));
                int idxAccessor = addView(views, accessors, bin, ib.array(), 34963, 5125, indices.size(), "SCALAR");
                String name = a.get(2) instanceof String ? (String) a.get(2) : types.get(e.getKey());
                meshes.put(new JSONObject().put("name", name).put("primitives", new JSONArray().put(new JSONObject()
                        .put("attributes", new JSONObject().put("POSITION", posAccessor))
                        .put("indices", idxAccessor).put("mode", 4))));
                nodes.put(new JSONObject().put("name", name).put("mesh", meshes.length() - 1)
                        .put("extras", new JSONObject().put("ifcType", types.get(e.getKey())).put("globalId", a.get(0))));
            } catch (org.json.JSONException ex) {
                throw new IOException(ex);
            }
        }
        if (nodes.length() == 0) throw new IOException("В IFC нет геометрии для GLB");
        try {
            JSONArray sceneNodes = new JSONArray();
            for (int i = 0; i < nodes.length(); i++) sceneNodes.put(i);
            JSONObject gltf = new JSONObject()
                    .put("asset", new JSONObject().put("version", "2.0").put("generator", "test IFC converter"))
                    .put("scene", 0)
                    .put("scenes", new JSONArray().put(new JSONObject().put("nodes", sceneNodes)))
                    .put("nodes", nodes).put("meshes", meshes).put("accessors", accessors)
                    .put("bufferViews", views)
                    .put("buffers", new JSONArray().put(new JSONObject().put("byteLength", bin.size())));
            return glb(gltf.toString().getBytes(StandardCharsets.UTF_8), bin.toByteArray());
        } catch (org.json.JSONException ex) {
            throw new IOException(ex);
        }
    }

    private static int addView(JSONArray views, JSONArray accessors, ByteArrayOutputStream bin, byte[] bytes,
            int target, int componentType, int count, String type) throws org.json.JSONException {
        views.put(new JSONObject().put("buffer", 0).put("byteOffset", bin.size())
                .put("byteLength", bytes.length).put("target", target));
        bin.write(bytes, 0, bytes.length);
        accessors.put(new JSONObject().put("bufferView", views.length() - 1).put("componentType", componentType)
                .put("count", count).put("type", type));
        return accessors.length() - 1;
    }

    /** The 12-byte header, then the JSON chunk padded with spaces and the BIN chunk padded with zeros. */
    static byte[] glb(byte[] json, byte[] bin) {
        int jsonLength = (json.length + 3) & ~3;
        int binLength = (bin.length + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + binLength).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jsonLength).putInt(0x4E4F534A).put(json);
        for (int i = json.length; i < jsonLength; i++) out.put((byte) ' ');
        out.putInt(binLength).putInt(0x004E4942).put(bin);
        return out.array();
    }

    /** The placement chain as a 4x3 frame: columns X, Y, Z axes and the origin. */
    private double[][] placement(Object placementRef) {
        double[][] frame = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, 0}};
        Integer id = ref(placementRef);
        while (id != null && "IFCLOCALPLACEMENT".equals(types.get(id))) {
            List<Object> a = args.get(id);
            List<Object> axis = args.get(ref(a.get(1)));
            double[] origin = coords(axis.get(0));
            double[] z = axis.size() > 1 && ref(axis.get(1)) != null ? normalize(coords(axis.get(1))) : new double[]{0, 0, 1};
            double[] x = axis.size() > 2 && ref(axis.get(2)) != null ? coords(axis.get(2)) : new double[]{1, 0, 0};
            double d = x[0] * z[0] + x[1] * z[1] + x[2] * z[2];
            x = normalize(new double[]{x[0] - d * z[0], x[1] - d * z[1], x[2] - d * z[2]});
            double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
            double[][] local = {x, y, z, origin};
            double[][] combined = new double[4][];
            for (int c = 0; c < 4; c++) combined[c] = applyLinear(local, frame[c], c == 3);
            frame = combined;
            id = ref(a.get(0));
        }
        return frame;
    }

    private static double[] applyLinear(double[][] f, double[] v, boolean point) {
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) r[k] = f[0][k] * v[0] + f[1][k] * v[1] + f[2][k] * v[2] + (point ? f[3][k] : 0);
        return r;
    }

    private static double[] apply(double[][] f, double x, double y, double z) {
        return applyLinear(f, new double[]{x, y, z}, true);
    }

    private static double[] normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[]{v[0] / l, v[1] / l, v[2] / l};
    }

    private double[] coords(Object pointRef) {
        List<Object> c = list(args.get(ref(pointRef)).get(0));
        return new double[]{num(c.get(0)), num(c.get(1)), c.size() > 2 ? num(c.get(2)) : 0};
    }

    private String typeOf(Object value) {
        Integer id = ref(value);
        return id == null ? null : types.get(id);
    }

    private static Integer ref(Object value) {
        return value instanceof Ref ? ((Ref) value).id : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    private static double num(Object value) {
        return (Double) value;
    }

    private static final class Ref {
        final int id;

        Ref(int id) {
            this.id = id;
        }
    }

    /** Parses the arguments after an opening parenthesis up to its closing one. */
    private static List<Object> parseList(String s, int[] pos) {
        List<Object> out = new ArrayList<>();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (c == ')') {
                pos[0]++;
                return out;
            } else if (c == ',' || Character.isWhitespace(c)) {
                pos[0]++;
            } else if (c == '(') {
                pos[0]++;
                out.add(parseList(s, pos));
            } else if (c == '\'') {
                int end = pos[0] + 1;
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (s.charAt(end) == '\'' && end + 1 < s.length() && s.charAt(end + 1) == '\'') {
                        sb.append('\'');
                        end += 2;
                    } else if (s.charAt(end) == '\'') {
                        break;
                    } else {
                        sb.append(s.charAt(end++));
                    }
                }
                out.add(sb.toString());
                pos[0] = end + 1;
            } else {
                int end = pos[0];
                while (end < s.length() && ",)".indexOf(s.charAt(end)) < 0) end++;
                String token = s.substring(pos[0], end).trim();
                pos[0] = end;
                if (token.startsWith("#")) out.add(new Ref(Integer.parseInt(token.substring(1))));
                else if (token.matches("[-+0-9.E]+")) out.add(Double.parseDouble(token.toUpperCase(Locale.ROOT)));
                else if (token.matches("[A-Z0-9_]+\\(.*")) out.add(token); // typed value, not needed here
                else out.add(token); // $, *, .ENUM.
            }
        }
        return out;
    }
}
