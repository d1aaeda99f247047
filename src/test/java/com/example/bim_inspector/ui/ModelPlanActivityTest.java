package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import kotlinx.coroutines.GlobalScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import app.ar3.DisplayMode;
import app.ar3.GridOptions;
import app.ar3.HitResult2;
import app.ar3.MeasureState;
import app.ar3.MeshIndex;
import app.ar3.ModelImportTask;
import app.ar3.ModelElement;
import app.ar3.ModelView;
import app.support.PdfDocumentStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ModelPlanActivityTest {

    static ModelPlanActivity open(int boxes) throws Exception {
        return open(boxes, 12);
    }

    static ModelPlanActivity open(int boxes, int trianglesPerBox) throws Exception {
        return open(boxes, trianglesPerBox, 1f);
    }

    static ModelPlanActivity open(int boxes, int trianglesPerBox, float edge) throws Exception {
        ShadowDialog.reset();
        TestModels.writeBoxes(RuntimeEnvironment.getApplication(), boxes, edge, trianglesPerBox);
        ModelPlanActivity activity = Robolectric.buildActivity(ModelPlanActivity.class).setup().get();
        for (int i = 0; i < 500 && activity.controls.preparing && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void click(ModelPlanActivity activity, String tag) {
        assertTrue(tag, activity.controls.root.findViewWithTag(tag).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts of the latest dialog, joined by new lines. */
    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void opensTheCurrentModelAsAPlan() throws Exception {
        ModelPlanActivity activity = open(2);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.controls.preparing);
        ModelView view = activity.controls.modelView;
        assertNotNull(view.getGeometry());
        assertEquals(3f, view.getGeometry().maximum[0], 1e-5f);
        assertEquals(1f, view.getGeometry().maximum[1], 1e-5f);
    }

    @Test
    public void viewControlsSwitchProjectionModeAndFit() throws Exception {
        ModelPlanActivity activity = open(1);
        ModelView view = activity.controls.modelView;
        assertEquals(ModelElement.TOP, view.getProjection());
        click(activity, "plan_projection_FRONT");
        assertEquals(ModelElement.FRONT, view.getProjection());
        click(activity, "plan_mode_WIREFRAME");
        assertEquals(DisplayMode.WIREFRAME, view.getDisplayMode());
        view.scale = 3f;
        view.panX = 40f;
        click(activity, "plan_fit");
        assertEquals(1f, view.scale, 0f);
        assertEquals(0f, view.panX, 0f);
    }

    @Test
    public void pointIdentificationShowsTheModelCoordinate() throws Exception {
        ModelPlanActivity activity = open(1);
        ModelView view = activity.controls.modelView;
        click(activity, "plan_id_point");
        assertTrue(view.getPointIdentification());
        MeasureState state = view.createViewState();
        HitResult2 hit = MeshIndex.hitTest(new MeshIndex(view.getGeometry()), state, view.getWidth() / 2f, view.getHeight() / 2f, view.getDisplayMode(), null);
        // The centre of the fitted top view lies on the box's top face (height 1 m, X 0.5 m).
        assertEquals("Видимая поверхность", hit.kind);
        view.showCoordinate(hit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.000", ((TextView) activity.controls.root.findViewWithTag("plan_coordinate_Z")).getText().toString());
        assertEquals("0.500", ((TextView) activity.controls.root.findViewWithTag("plan_coordinate_X")).getText().toString());
        click(activity, "plan_status");
        assertTrue(latestDialogText().startsWith("Положение на плане"));
    }

    @Test
    public void pickThroughASectionLandsOnTheCut() throws Exception {
        ModelPlanActivity activity = open(1);
        ModelView view = activity.controls.modelView;
        MeasureState s = view.createViewState();
        // A section halfway up the 1 m box: the pick at the centre meets the cut, not the bottom face.
        MeasureState cut = new MeasureState(s.geometry, s.projection, s.width, s.height, s.density, s.scale, s.panX, s.panY, 0.5f, false);
        HitResult2 hit = MeshIndex.hitTest(new MeshIndex(view.getGeometry()), cut, view.getWidth() / 2f, view.getHeight() / 2f, view.getDisplayMode(), null);
        assertEquals("Срез элемента", hit.kind);
        assertEquals(0.5f, hit.point[cut.depthAxis()], 1e-6f);
    }

    @Test
    public void pickNearACornerSnapsToTheCorner() throws Exception {
        ModelPlanActivity activity = open(1);
        ModelView view = activity.controls.modelView;
        MeasureState state = view.createViewState();
        // The snap radius is 4 dp: a pick 2.5 dp off the top corner lands on it exactly.
        float[] corner = {1f, 1f, 1f};
        float x = state.toScreenX(corner[ModelElement.TOP.horizontalAxis]) - 2f * state.density;
        float y = state.toScreenY(corner[ModelElement.TOP.verticalAxis]) + 1.5f * state.density;
        HitResult2 hit = MeshIndex.hitTest(new MeshIndex(view.getGeometry()), state, x, y, view.getDisplayMode(), null);
        assertNotNull(hit);
        assertEquals("Угол / стык", hit.kind);
        org.junit.Assert.assertArrayEquals(corner, hit.point, 1e-4f);
    }

    @Test
    public void dimensionsAreRefusedBehindTheProGate() throws Exception {
        ModelPlanActivity activity = open(1);
        click(activity, "plan_dimensions");
        assertTrue(latestDialogText().contains("«Размеры с привязками»"));
    }

    @Test
    public void sectionLockIsRefusedBehindTheProGate() throws Exception {
        ModelPlanActivity activity = open(1);
        click(activity, "plan_section_lock");
        assertTrue(latestDialogText().contains("«Фиксация среза»"));
        assertFalse(activity.controls.modelView.getSectionLocked());
    }

    @Test
    public void axesButtonOpensTheCoordinateSystemDialog() throws Exception {
        ModelPlanActivity activity = open(1);
        click(activity, "plan_axes");
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The written file is not in the recent-model list, so the app asks to open a GLB.
        assertTrue(latestDialogText().startsWith("Система координат модели\nОткройте GLB"));
    }

    @Test
    public void drawingExportIsRefusedBehindTheProGate() throws Exception {
        ModelPlanActivity activity = open(1);
        click(activity, "plan_export");
        assertTrue(latestDialogText().contains("«2D-чертежи в PDF»"));
    }

    /** Writes the drawing of the plan's current view as the export does (ModelImportTask variant 1). */
    static File drawing(ModelPlanActivity activity, GridOptions options) throws Exception {
        File pdf = new File(activity.getCacheDir(), "plan.pdf");
        new ModelImportTask(activity.controls.modelView.createViewState(), pdf, new ArrayList<>(), options, "", null, 1)
                .invoke(GlobalScope.INSTANCE, null);
        return pdf;
    }

    @Test
    public void drawingOfThePlanIsOneA3Page() throws Exception {
        File pdf = drawing(open(1), new GridOptions(0, true, true));
        assertEquals(Collections.singletonList("1191x842"), PdfDocumentStandIn.pageSizes(pdf));
    }

    /** The scale part of the drawing's title line, drawn last. */
    static String scaleOnA4(ModelPlanActivity activity, int scale) throws Exception {
        drawing(activity, new GridOptions(scale, false, false));
        ShadowLegacyCanvas canvas = Shadow.extract(PdfDocumentStandIn.lastPage);
        String title = canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).text;
        return title.substring(title.indexOf("М 1:"));
    }

    @Test
    public void drawingScaleIsTheLargestThatFitsAndATooLargeOneIsReduced() throws Exception {
        // A 10 m box on A4 landscape (drawing area 277 x 178 mm): 1:20 and 1:50 do not fit, 1:100 does.
        ModelPlanActivity tenMetres = open(1, 12, 10f);
        assertEquals("М 1:100", scaleOnA4(tenMetres, 0));
        assertEquals("М 1:56 (уменьшено по листу)", scaleOnA4(tenMetres, 20));
        // A 2 km box does not fit even at 1:5000, the last standard scale, which is then reduced.
        assertEquals("М 1:11236 (уменьшено по листу)", scaleOnA4(open(1, 12, 2000f), 0));
    }

    @Test
    public void backFinishesThePlanScreen() throws Exception {
        ModelPlanActivity activity = open(1);
        click(activity, "plan_return_ar");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeTierStopsAfter500ElementsOr10000Triangles() throws Exception {
        ModelPlanActivity ok = open(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(ok.controls.modelView.getGeometry());
        ModelPlanActivity refused = open(501);
        String text = latestDialogText();
        assertTrue(text, text.contains("Не удалось открыть 2D"));
        assertTrue(text, text.contains("до 500 элементов"));
        assertNull(refused.controls.modelView.getGeometry());
        assertNotNull(open(1, 10000).controls.modelView.getGeometry());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(latestOrEmpty(open(1, 10001)).contains("до 10 000 полигонов"));
    }

    static String latestOrEmpty(ModelPlanActivity activity) {
        assertNull(activity.controls.modelView.getGeometry());
        return latestDialogText();
    }
}
