package com.example.bim_inspector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;

import app.ar3.RecordingState;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ARPlacementActivityTest {

    /** J40: the extras reach the screen; the scene memory is built for the scene key; the loaded model takes the view settings. */
    @Test
    public void startReadsSceneExtras() throws Exception {
        ArScreen s = new ArScreen("k1");
        assertEquals("k1", s.activity.sceneKey);
        assertFalse(s.activity.restoreScene);
        assertNotNull(s.activity.cloudSession);
        assertNotNull(s.activity.renderLoop);
        assertTrue(s.activity.modelRenderer.texturesEnabled);
    }

    /** J41: the session is installed and configured on resume; no depth without PRO. */
    @Test
    public void sessionConfiguredWithoutDepth() throws Exception {
        ArScreen s = new ArScreen("k1");
        assertNotNull(s.session());
        Config config = s.session().getConfig();
        assertEquals(Config.DepthMode.DISABLED, config.getDepthMode());
        assertFalse(s.activity.arSessionManager.depthEnabled);
    }

    /** J60: the torch button flips the flash mode and its icon; pausing turns it off. */
    @Test
    public void torchTogglesAndPauseTurnsItOff() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.activity.btnFlash.performClick();
        assertEquals(Config.FlashMode.TORCH, s.session().getConfig().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, shadowOf(s.activity.btnFlash.getDrawable()).getCreatedFromResId());
        s.activity.btnFlash.performClick();
        assertEquals(Config.FlashMode.OFF, s.session().getConfig().getFlashMode());
        s.activity.btnFlash.performClick();
        s.controller.pause();
        assertEquals(Config.FlashMode.OFF, s.session().getConfig().getFlashMode());
    }

    /** J60: a flash mode the session refuses leaves the torch state as it was; the next tap turns it on. */
    @Test
    public void refusedTorchKeepsItsState() throws Exception {
        ArScreen s = new ArScreen("k1");
        boolean[] refuse = {true};
        s.activity.arSessionManager.arSession = new Session(s.activity) {
            @Override
            public void configure(Config config) {
                if (refuse[0]) throw new IllegalStateException("no torch");
                super.configure(config);
            }
        };
        s.activity.btnFlash.performClick();
        assertFalse(s.activity.arSessionManager.flashOn);
        refuse[0] = false;
        s.activity.btnFlash.performClick();
        assertEquals(Config.FlashMode.TORCH, s.session().getConfig().getFlashMode());
    }

    /** J63: the Depth API switch turns the session's depth mode on and off again. */
    @Test
    @org.robolectric.annotation.Config(shadows = ProLicence.class)
    public void depthSwitchReachesTheSession() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.activity.arSessionManager.setDepthEnabled(true);
        assertEquals(Config.DepthMode.AUTOMATIC, s.session().getConfig().getDepthMode());
        s.activity.arSessionManager.setDepthEnabled(false);
        assertEquals(Config.DepthMode.DISABLED, s.session().getConfig().getDepthMode());
    }

    /** J41: a pause (the video consent screen, an app switch) resumes the same session; the placement stays. */
    @Test
    public void pauseResumeKeepsSessionAndPlacement() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        Session session = s.session();
        s.controller.pause().resume();
        s.frames(2);
        assertSame(session, s.session());
        assertTrue(s.activity.targetFound);
        assertEquals(-1.5f, s.modelCentre()[2], 1e-3f);
    }

    /** J65: leaving AR returns to the main screen and finishes. */
    @Test
    public void navigateHomeOpensMainScreen() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.activity.navigateHome();
        Intent next = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(s.activity.isFinishing());
    }

    /** J42 + J43: stable tracking makes the loop ready, hides the loading view and anchors the model on the floor hit. */
    @Test
    public void framesTrackAndPlaceOnTheFloor() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.addFloor();
        s.lookAtFloor();
        s.frames(5);
        assertTrue(s.activity.renderLoop.ready);
        assertEquals(View.GONE, s.activity.findViewById(R.id.ar_loading).getVisibility());
        assertTrue(s.activity.targetFound);
        float[] at = s.activity.modelAnchor.getPose().getTranslation();
        assertEquals(-1.5f, at[1], 1e-3f);
        assertEquals(-1.5f, at[2], 1e-3f);
        // The loaded model is drawn with its centre on that hit.
        float[] centre = s.modelCentre();
        assertEquals(0f, centre[0], 1e-3f);
        assertEquals(-1.5f, centre[1], 1e-3f);
        assertEquals(-1.5f, centre[2], 1e-3f);
    }

    /** J45: on the placed model a one-finger drag raises it, a sideways two-finger move orbits it, a pinch brings it nearer. */
    @Test
    public void gesturesMoveTheModel() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        s.touch(MotionEvent.ACTION_DOWN, 500f, 1000f);
        s.touch(MotionEvent.ACTION_MOVE, 510f, 1000f);
        s.touch(MotionEvent.ACTION_UP, 510f, 1000f);
        s.gl();
        // 10 px raise the model by 10 × 0.1 m.
        assertEquals(-0.5f, s.modelCentre()[1], 1e-3f);
        twoFingers(s, 400f, 600f, 450f, 650f);
        // 50 px sideways orbit it by 5 degrees about the camera.
        assertEquals(5f, s.activity.modelSettings.yawOffset, 1e-3f);
        assertEquals(-1.5f * (float) Math.sin(Math.toRadians(5)), s.modelCentre()[0], 1e-3f);
        float before = s.modelCentre()[2];
        twoFingers(s, 400f, 600f, 300f, 700f, 200f, 800f);
        assertTrue(s.modelCentre()[2] > before);
    }

    /** Two fingers go down at x a, b (y 1000) and move to each further pair of x values. */
    private static void twoFingers(ArScreen s, float... x) throws Exception {
        s.touch(MotionEvent.ACTION_DOWN, x[0], 1000f);
        s.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x[0], 1000f, x[1], 1000f);
        for (int i = 2; i < x.length; i += 2) s.touch(MotionEvent.ACTION_MOVE, x[i], 1000f, x[i + 1], 1000f);
        int last = x.length - 2;
        s.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x[last], 1000f, x[last + 1], 1000f);
        s.touch(MotionEvent.ACTION_UP, x[last], 1000f);
        s.gl();
    }

    /** J46: tilting the device to landscape turns the toolbar icons and the PRO badge by 90 degrees. */
    @Test
    public void deviceRotationTurnsTheToolbar() throws Exception {
        ArScreen s = new ArScreen("k1");
        turnToLandscape(s);
        assertEquals(90f, ((ToolIconButton) s.activity.btnResetModel).contentRotation, 0f);
        assertEquals(90f, s.activity.findViewById(R.id.qr_pro_badge).getRotation(), 0f);
    }

    /** Tilts the device to landscape: the accelerometer (registered on resume) reads gravity along x. */
    private static void turnToLandscape(ArScreen s) {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(s.activity.sensorManager).addSensor(accelerometer);
        s.controller.pause().resume();
        shadowOf(s.activity.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0f, 0f}).build());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The host has no media provider: each inserted row is a file in the cache folder. */
    public static class MediaStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getPath().replace('/', '_'));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** J62: record → consent → the service records the AR area; record again stops it and the button resets. */
    @Test
    public void recordThenStop() throws Exception {
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        ImageButton record = s.activity.findViewById(R.id.btn_record_video);
        record.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(s.activity).getNextStartedActivityForResult();
        // The system's consent screen answers with its projection token.
        Intent token = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(s.activity).receiveResult(consent.intent, Activity.RESULT_OK, token);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent start = shadowOf(s.activity.getApplication()).getNextStartedService();
        ServiceController<ARVideoRecordingService> service = Robolectric.buildService(ARVideoRecordingService.class, start).create().startCommand(0, 1);
        shadowOf(service.get().handlerThread.getLooper()).idle();
        ArScreen.idle();
        assertEquals(RecordingState.RECORDING, ARVideoRecordingService.state);
        assertEquals(R.drawable.ic_ar_video_stop, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        service.withIntent(shadowOf(s.activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        shadowOf(service.get().handlerThread.getLooper()).idle();
        ArScreen.idle();
        assertEquals(RecordingState.IDLE, ARVideoRecordingService.state);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(record.isEnabled());
        assertEquals(R.drawable.ic_ar_video, shadowOf(record.getDrawable()).getCreatedFromResId());
    }

    /** The host's GLSurfaceView has no Surface; a device's has one once shown. */
    @Implements(GLSurfaceView.class)
    public static class SurfaceShown extends ShadowGLSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** J61: the screenshot button copies the AR view and adds one PNG to the gallery. */
    @Test
    @org.robolectric.annotation.Config(shadows = SurfaceShown.class)
    public void screenshotAddsOneImageToTheGallery() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        s.activity.findViewById(R.id.btn_screenshot).performClick();
        s.settle();
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(s.activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals("image/png", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Скриншот сохранён в галерею · SAMPLE VIEWER", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(s.activity.findViewById(R.id.btn_screenshot).isEnabled());
    }

    /** J61: with the device turned to landscape the screenshot is turned with it. */
    @Test
    @org.robolectric.annotation.Config(shadows = SurfaceShown.class)
    public void turnedDeviceGivesTurnedScreenshot() throws Exception {
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ArScreen s = new ArScreen("k1");
        turnToLandscape(s);
        s.placeOnFloor();
        s.activity.findViewById(R.id.btn_screenshot).performClick();
        s.settle();
        View root = s.activity.findViewById(android.R.id.content);
        Bitmap shot = BitmapFactory.decodeFile(new File(s.activity.getCacheDir(), "_external_primary_images_media_1").getPath());
        assertEquals(root.getHeight(), shot.getWidth());
        assertEquals(root.getWidth(), shot.getHeight());
    }

    /** J44: a double tap on «adjust» snapshots the placement and shows the position controls; Apply commits. */
    @Test
    public void adjustPositionThenApply() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        s.activity.btnAdjustPosition.performClick();
        s.activity.btnAdjustPosition.performClick();
        s.gl();
        assertTrue(s.activity.isAdjusting);
        assertEquals(View.VISIBLE, s.activity.joystickContainer.getVisibility());
        s.activity.btnPlace.performClick();
        s.gl();
        assertTrue(s.activity.modelPlaced);
        assertFalse(s.activity.isAdjusting);
        assertEquals(View.GONE, s.activity.joystickContainer.getVisibility());
    }

    /** J44: «Отмена» restores the placement and reloads the model on the same screen. */
    @Test
    public void adjustPositionThenCancel() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        s.activity.btnAdjustPosition.performClick();
        s.activity.btnAdjustPosition.performClick();
        s.gl();
        ((ARPositionControls) s.activity.joystickContainer).cancelButton.performClick();
        s.gl();
        s.awaitModel();
        s.frames(5);
        assertFalse(s.activity.isDestroyed());
        assertTrue(s.activity.targetFound);
        assertEquals(-1.5f, s.modelCentre()[2], 1e-3f);
    }

    /** J47: a double tap on «Сброс» after placement drops the placement and restarts the plane search. */
    @Test
    public void resetRestartsThePlaneSearch() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.placeOnFloor();
        s.activity.btnAdjustPosition.performClick();
        s.activity.btnAdjustPosition.performClick();
        s.gl();
        s.activity.btnPlace.performClick();
        s.gl();
        for (int i = 0; i < 2; i++) {
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0);
            s.activity.btnResetModel.dispatchTouchEvent(down);
        }
        s.gl();
        assertFalse(s.activity.targetFound);
        assertEquals(View.VISIBLE, s.activity.tvInstruction.getVisibility());
        // The next stable frames anchor the model on the floor again.
        s.frames(3);
        assertTrue(s.activity.targetFound);
        assertEquals(-1.5f, s.modelCentre()[2], 1e-3f);
    }

    /** J42: after 1.5 s without tracking the failure reason shows as a hint; no placement happens meanwhile. */
    @Test
    public void lostTrackingShowsHintAfterDelay() throws Exception {
        ArScreen s = new ArScreen("k1");
        s.addFloor();
        s.lookAtFloor();
        s.session().getCamera().setTrackingState(TrackingState.PAUSED, TrackingFailureReason.INSUFFICIENT_LIGHT);
        s.frames(18);
        assertFalse(s.activity.targetFound);
        assertEquals(View.VISIBLE, s.activity.tvInstruction.getVisibility());
        assertEquals("Недостаточно света для AR. Направьте камеру на освещённый участок.", s.activity.tvInstruction.getText().toString());
    }
}
