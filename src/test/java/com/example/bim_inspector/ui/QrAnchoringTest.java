package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.Image;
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
