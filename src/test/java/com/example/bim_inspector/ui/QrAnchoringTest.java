package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.example.bim_inspector.R;
import android.os.SystemClock;

import app.content.QrCodes;
import app.qr.DecodeResult;
import app.qr.Detection;
import app.qr.QrAnchorTracker;
import app.qr.QrDecodeTask;
import app.qr.QrMarker;
import app.qr.QrScanRegion;

import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J49 (behind J48's PRO gate on the screen): the screen's QR tracker on camera pictures of a generated marker. */
@RunWith(RobolectricTestRunner.class)
public class QrAnchoringTest {

    /** The marker lying on the floor is read (ZXing) on three steady frames and anchored where it lies. */
    @Test
    public void generatedMarkerIsAnchoredAfterThreeSteadyFrames() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.session().addPlane(new Plane(new Pose(new float[]{0f, -0.6f, 0f}, new float[]{0f, 0f, 0f, 1f}), 10f, 10f));
        FloorPictures.Floor floor = FloorPictures.picture(QrCodes.renderQrCode(QrCodes.buildQrData("M7", 4f, 0.5f, -2f), null), 0.05f, -0.03f, 0.2f);
        QrAnchorTracker tracker = s.activity.qrTracker;
        Detection detection = null;
        for (int i = 0; i < 3; i++) {
            assertNull(detection);
            FloorPictures.show(s.session().getCamera(), Pose.IDENTITY, new Pose(new float[]{0.01f * i, 0f, 0f}, FloorPictures.DOWN), -0.6f, floor);
            Frame frame = s.session().update();
            detection = tracker.trackQrCode(frame, decode(tracker, frame), 1000 + 100 * i);
        }
        assertNotNull(detection);
        assertEquals(new QrMarker("M7", 4f, 0.5f, -2f), detection.marker);
        float[] at = detection.anchor.getPose().getTranslation();
        assertEquals(0.05f, at[0], 0.005f);
        assertEquals(-0.6f, at[1], 1e-4f);
        assertEquals(-0.03f, at[2], 0.005f);
    }

    /**
     * J50 on the screen: a QR alignment on two floor markers whose heights disagree (0 m and 0.4 m)
     * offers «Подстроить высоту»; the height step scans a height marker in QR mode and «Применить
     * высоту» sets the model height from it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void heightMarkerAfterQrAlignmentSetsTheModelHeight() throws Exception {
        ArScreen s = new ArScreen(null);
        s.session().addPlane(new Plane(new Pose(new float[]{0f, -0.6f, 0f}, new float[]{0f, 0f, 0f, 1f}), 10f, 10f));
        s.session().getCamera().setPose(new Pose(new float[]{0f, 0f, 0f}, FloorPictures.DOWN));
        s.frames(5);
        s.activity.proAccess = true;
        s.activity.findViewById(R.id.btn_mode_toggle).performClick();
        clickRow("По QR-маркерам");
        acceptMarker(s, "A", 0f, 0f, 0f, 0f);
        acceptMarker(s, "B", 1f, 0.4f, 1f, 0f);
        clickRow("Подстроить высоту");
        acceptMarker(s, "C", 0.5f, 0.2f, 0.5f, 0.5f);
        View apply = s.activity.findViewById(R.id.qr_apply_height);
        assertTrue(apply.isShown() && apply.isEnabled());
        apply.performClick();
        s.gl();
        // The marker 0.2 m up in the model lies on the floor at -0.6 m: the model's base goes to -0.8 m.
        s.frames(2);
        assertEquals(-0.8f, s.activity.modelRenderer.getAnchorMatrixCopy()[13], 0.01f);
    }

    /** Shows a marker lying on the floor at (x, z) until the screen offers it, then accepts it. */
    private static void acceptMarker(ArScreen s, String id, float modelX, float modelY, float x, float z) throws Exception {
        View reticle = s.activity.findViewById(R.id.qr_scan_reticle);
        reticle.draw(new Canvas(Bitmap.createBitmap(reticle.getWidth(), reticle.getHeight(), Bitmap.Config.ARGB_8888)));
        FloorPictures.Floor floor = FloorPictures.picture(QrCodes.renderQrCode(QrCodes.buildQrData(id, modelX, modelY, 0f), null), x, z, 0.15f);
        ShadowDialog.reset();
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            FloorPictures.show(s.session().getCamera(), Pose.IDENTITY, new Pose(new float[]{x, 0f, z}, FloorPictures.DOWN), -0.6f, floor);
            s.frames(1);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.gl();
    }

    /** Clicks the row or button showing this text in the latest dialog. */
    private static void clickRow(String text) {
        ArScreen.idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ArScreen.idle();
    }

    /** One frame decoded as the screen submits it: camera image, image-to-view map, the whole view as the scan region. */
    private static DecodeResult decode(QrAnchorTracker tracker, Frame frame) throws Exception {
        Image image = frame.acquireCameraImage();
        CameraIntrinsics intrinsics = frame.getCamera().getImageIntrinsics();
        float w = image.getWidth(), h = image.getHeight();
        float[] transform = new float[6];
        frame.transformCoordinates2d(Coordinates2d.TEXTURE_NORMALIZED, new float[]{0f, 0f, 1f / w, 0f, 0f, 1f / h}, Coordinates2d.VIEW, transform);
        QrScanRegion region = new QrScanRegion(0f, 0f, 1080f, 1920f, 0f, 1080, 1920);
        tracker.executor.submit(new QrDecodeTask(image, tracker, image.getWidth(), image.getHeight(), tracker.generation.get(),
                SystemClock.elapsedRealtime(), frame.getCamera().getPose(), 0, 0, transform, region,
                intrinsics.getPrincipalPoint(), intrinsics.getFocalLength())).get();
        return (DecodeResult) tracker.pending.getAndSet(null);
    }
}
