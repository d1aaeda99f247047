package app.ifc;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the IFC and link tests: the loopback stand-in, a small IFC, and dialog helpers. */
public final class TestServers {

    /** A wall (4 x 0.2 x 3 m box) and a slab (4 x 4 x 0.2 m box), IFC4, faceted breps, placed. */
    public static final String IFC = ifc();

    private TestServers() {
    }

    public static LoopbackServer start() throws Exception {
        return LoopbackServer.start();
    }

    public static void serveFile(String name, byte[] bytes) throws Exception {
        LoopbackServer.start().files.put(name, bytes);
    }

    /** The small IFC converted by the stand-in's converter. */
    public static byte[] convertedGlb() throws Exception {
        return LoopbackServer.toGlb(IFC.getBytes(StandardCharsets.US_ASCII));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Dialog d = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out; dialog: " + (d == null ? null : texts(d.getWindow().getDecorView())));
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    public static void clickText(Dialog dialog, String text) {
        View v = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String ifc() {
        StringBuilder s = new StringBuilder("ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('ViewDefinition [CoordinationView]'),'2;1');\n"
                + "FILE_NAME('wall_slab.ifc','2026-01-01T00:00:00',(''),(''),'','','');\nFILE_SCHEMA(('IFC4'));\nENDSEC;\nDATA;\n"
                + "#1=IFCCARTESIANPOINT((0.,0.,0.));\n#2=IFCAXIS2PLACEMENT3D(#1,$,$);\n#3=IFCLOCALPLACEMENT($,#2);\n"
                + "#4=IFCGEOMETRICREPRESENTATIONCONTEXT($,'Model',3,1.E-05,#2,$);\n");
        int[] next = {10};
        box(s, next, "2O2Fr$t4X7Zf8NOew3FLOH", "IFCWALL", "Wall", 0, 0, 0, 4, 0.2, 3);
        box(s, next, "1kTvXnbbzCWw8lcMd1dR4o", "IFCSLAB", "Slab", 0, 0.2, 0, 4, 4, 0.2);
        return s.append("ENDSEC;\nEND-ISO-10303-21;\n").toString();
    }

    /** A box product: a placement at (x,y,z) and a faceted brep of six quads from (0,0,0) to (dx,dy,dz). */
    private static void box(StringBuilder s, int[] n, String guid, String type, String name,
            double x, double y, double z, double dx, double dy, double dz) {
        int p0 = n[0];
        double[][] c = {{0, 0, 0}, {dx, 0, 0}, {dx, dy, 0}, {0, dy, 0}, {0, 0, dz}, {dx, 0, dz}, {dx, dy, dz}, {0, dy, dz}};
        for (double[] p : c) s.append('#').append(n[0]++).append("=IFCCARTESIANPOINT((").append(p[0]).append(',').append(p[1]).append(',').append(p[2]).append("));\n");
        int[][] faces = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}};
        StringBuilder faceRefs = new StringBuilder();
        for (int[] f : faces) {
            int loop = n[0]++;
            s.append('#').append(loop).append("=IFCPOLYLOOP((#").append(p0 + f[0]).append(",#").append(p0 + f[1])
                    .append(",#").append(p0 + f[2]).append(",#").append(p0 + f[3]).append("));\n");
            int bound = n[0]++;
            s.append('#').append(bound).append("=IFCFACEOUTERBOUND(#").append(loop).append(",.T.);\n");
            int face = n[0]++;
            s.append('#').append(face).append("=IFCFACE((#").append(bound).append("));\n");
            faceRefs.append(faceRefs.length() == 0 ? "#" : ",#").append(face);
        }
        int shell = n[0]++;
        s.append('#').append(shell).append("=IFCCLOSEDSHELL((").append(faceRefs).append("));\n");
        int brep = n[0]++;
        s.append('#').append(brep).append("=IFCFACETEDBREP(#").append(shell).append(");\n");
        int rep = n[0]++;
        s.append('#').append(rep).append("=IFCSHAPEREPRESENTATION(#4,'Body','Brep',(#").append(brep).append("));\n");
        int shape = n[0]++;
        s.append('#').append(shape).append("=IFCPRODUCTDEFINITIONSHAPE($,$,(#").append(rep).append("));\n");
        int origin = n[0]++;
        s.append('#').append(origin).append("=IFCCARTESIANPOINT((").append(x).append(',').append(y).append(',').append(z).append("));\n");
        int axis = n[0]++;
        s.append('#').append(axis).append("=IFCAXIS2PLACEMENT3D(#").append(origin).append(",$,$);\n");
        int place = n[0]++;
        s.append('#').append(place).append("=IFCLOCALPLACEMENT(#3,#").append(axis).append(");\n");
        s.append('#').append(n[0]++).append('=').append(type).append("('").append(guid).append("',$,'").append(name)
                .append("',$,$,#").append(place).append(",#").append(shape).append(",$,$);\n");
    }
}
