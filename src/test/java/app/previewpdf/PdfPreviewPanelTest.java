package app.previewpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ar3.CaptureCallback;
import app.ar3.CropOverlayView;
import app.ar3.PaperSize;
import app.support.PdfDocumentStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class PdfPreviewPanelTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PdfPreviewPanel open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity.arDialogController;
    }

    /** Completes a frame capture the way PixelCopy reports it, then waits for the PNG. */
    static void capture(PdfPreviewPanel panel, int width, int height) throws Exception {
        int before = panel.listFrameFiles().size();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        panel.active = true;
        new CaptureCallback(panel, bitmap).onPixelCopyFinished(PixelCopy.SUCCESS);
        for (int i = 0; i < 300 && panel.listFrameFiles().size() == before; i++) {
            Thread.sleep(20);
            idle();
        }
        Thread.sleep(50);
        idle();
    }

    static View find(View root, String text) {
        if (text.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())
                || (root instanceof TextView && text.contentEquals(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        assertTrue(text, view.performClick());
        idle();
    }

    @Test
    public void capturedFrameIsStoredAsPng() throws Exception {
        PdfPreviewPanel panel = open();
        capture(panel, 320, 200);
        List<File> frames = panel.listFrameFiles();
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).getName().endsWith(".png"));
        assertFalse(new File(frames.get(0).getPath() + ".part").exists());
        assertFalse(panel.active);
        assertEquals("Снять ракурс для PDF. В подборке: 1", panel.previewButton.getContentDescription().toString());
    }

    @Test
    public void frameMenuSetsPaperOrientationAndOverlay() throws Exception {
        PdfPreviewPanel panel = open();
        pickInFrameMenu(panel, "A3");
        pickInFrameMenu(panel, "Альбомная");
        pickInFrameMenu(panel, "Показать область кадра PDF");
        assertEquals(PaperSize.A3, panel.paperSize);
        assertEquals("A3", panel.prefs.getString("paper", null));
        assertEquals(app.ar3.Orientation.LANDSCAPE, panel.orientation);
        assertEquals("LANDSCAPE", panel.prefs.getString("orientation", null));
        assertTrue(panel.prefs.getBoolean("show_frame", false));
        assertTrue(panel.activity.findViewById(R.id.preview_pdf_frame_toggle).isSelected());
    }

    static void pickInFrameMenu(PdfPreviewPanel panel, String title) {
        assertTrue(panel.activity.findViewById(R.id.preview_pdf_frame_toggle).performClick());
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        pick(list, title);
    }

    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void pick(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void frameDialogCropsAndDeletesFrames() throws Exception {
        PdfPreviewPanel panel = open();
        capture(panel, 400, 100);
        capture(panel, 400, 100);
        List<File> frames = panel.listFrameFiles();
        assertTrue(panel.previewButton.performLongClick());
        idle();
        clickInDialog("Настроить обрезку ракурса 1");
        Dialog cropDialog = ShadowDialog.getLatestDialog();
        CropOverlayView overlay = (CropOverlayView) find(cropDialog.getWindow().getDecorView(), CropOverlayView.class);
        float before = overlay.getCrop().cropX;
        overlay.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        clickInDialog("Готово");
        assertEquals(before - 0.05f, panel.prefs.getFloat(frames.get(0).getName() + "-x", -1f), 1e-4f);
        clickInDialog("Удалить ракурс 2");
        assertFalse(frames.get(1).exists());
        assertEquals(1, panel.listFrameFiles().size());
    }

    /** A frame that no longer decodes loses its old thumbnail when the paper changes, so the dialog still draws. */
    @Test
    public void unreadableFrameLeavesNoRecycledThumbnail() throws Exception {
        PdfPreviewPanel panel = open();
        capture(panel, 300, 200);
        panel.previewButton.performLongClick();
        idle();
        Files.write(panel.listFrameFiles().get(0).toPath(), new byte[] {1, 2, 3});
        clickInDialog("A3");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)));
    }

    /** Two frames, A3 in the frames dialog, "Сохранить PDF": the CreateDocument request the app starts. */
    static Intent requestTwoFramePdf(PdfPreviewPanel panel) throws Exception {
        capture(panel, 300, 200);
        capture(panel, 300, 200);
        panel.previewButton.performLongClick();
        idle();
        clickInDialog("A3");
        clickInDialog("Сохранить PDF");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(panel.exportFile.toPath()), "UTF-8"));
        assertEquals("A3", manifest.getString("paper"));
        assertEquals(2, manifest.getJSONArray("files").length());
        Intent request = shadowOf(panel.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/pdf", request.getType());
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).matches("EXAMPLEAPP-\\d{4}-\\d\\d-\\d\\d-\\d{4}\\.pdf"));
        return request;
    }

    /** Answers the request with a file, as the document picker does, and waits for the app's message. */
    static File answer(PdfPreviewPanel panel, Intent request) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.pdf");
        shadowOf(panel.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return out;
    }

    @Test
    public void twoFramesExportToATwoPagePdf() throws Exception {
        PdfPreviewPanel panel = open();
        File out = answer(panel, requestTwoFramePdf(panel));
        assertEquals("PDF сохранён · 2 стр.", ShadowToast.getTextOfLatestToast());
        // A3 turned to landscape for frames wider than tall: 420 x 297 mm in points.
        assertEquals(Arrays.asList("1191x842", "1191x842"), PdfDocumentStandIn.pageSizes(out));
        assertEquals(0, panel.listFrameFiles().size());
        Intent view = shadowOf(panel.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(out), view.getData());
    }

    @Test
    public void anUnreadableFrameKeepsTheFramesAndLeavesTheChosenFileAlone() throws Exception {
        PdfPreviewPanel panel = open();
        Intent request = requestTwoFramePdf(panel);
        Files.write(panel.listFrameFiles().get(1).toPath(), new byte[] {1, 2, 3});
        File out = answer(panel, request);
        assertEquals("PDF не сохранён. Кадры остались в подборке — можно повторить.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, panel.listFrameFiles().size());
        assertFalse(out.exists());
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list((d, n) -> n.startsWith("preview-")).length);
    }
}
