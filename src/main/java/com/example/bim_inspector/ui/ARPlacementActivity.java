package com.example.bim_inspector.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.ar2.ArTools;
import app.ar3.ARPlacementTask;
import app.ar3.ARRenderCoordinator;
import app.ar3.ActivityValueProvider;
import app.ar3.AnchorTracker;
import app.ar3.ArButtonState;
import app.ar3.ArPlacementTask2;
import app.ar3.ArCalloutController;
import app.ar3.ArCaptureController;
import app.ar3.ArPlacementCallback;
import app.ar3.ArPlacementUpdate;
import app.ar3.ArSessionController;
import app.ar3.ARTaskRunnable;
import app.ar3.ArTaskRunnable;
import app.ar3.ArPanel;
import app.ar3.BackgroundRenderer;
import app.ar3.CalibrationObservation;
import app.ar3.CalibrationStep;
import app.ar3.ElementAlignmentController;
import app.ar3.ElementAlignmentTarget;
import app.ar3.ElementSpatialIndex;
import app.ar3.LayerPanel;
import app.ar3.ModelAlignment;
import app.ar3.ModelRenderer;
import app.ar3.OverlayLabelLayout;
import app.ar3.PlacementCheckListener;
import app.ar3.PlacementGestureController;
import app.ar3.PlacementMode;
import app.ar3.PlacementPopup;
import app.ar3.PlacementSavePanel;
import app.ar3.PlacementStatusTask;
import app.ar3.PlaneRenderer;
import app.ar3.PlaneRenderer2;
import app.ar3.PlanPanel;
import app.ar3.PlanState;
import app.ar3.ArToggleCallback;
import app.ar3.RotatedContentView;
import app.ar3.RotationSensorListener;
import app.ar3.ScaleListener;
import app.ar3.SceneLabel;
import app.ar3.SceneTouchListener;
import app.ar3.SectionCutPopup;
import app.ar3.ToolbarClickListener;
import app.ar3.ZoomSeekBarController;
import app.license.LicenseManager;
import app.qr.DecodeResult;
import app.qr.Detection;
import app.qr.QrAnchorTracker;
import app.qr.QrDecodeTask;
import app.qr.QrScanRegion;
import app.qr.TrackingLog;
import app.render.Framebuffer;
import app.util.AppHelpers;
import app.viewer.GlbModel;
import app.viewer.GlbModelLoader;
import app.worker.TaskRunnable;
import app.dispatch.DispatchRunnable;
import depth.DepthSettings;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import scene.LocalArSession;
import scene.ScenePlacement;
import scene.SceneProcessor;
import scene.SceneResult;
import scene.SearchFeedback;
import sensor.SensorFilter;

/**
 * The AR placement screen: owns the ARCore session and the GL view, places, adjusts and anchors
 * the model, runs the QR calibration and the local scene memory, and hosts the toolbar, layers,
 * 2D plan, callouts, capture and recording. The AR work itself lives in the app.ar3 classes;
 * this class creates them, wires them and holds the shared state they read.
 */
public final class ARPlacementActivity extends AppCompatActivity {
    /** R8 leftover read by many callers; the value is not used. */
    public static final int DEFAULT_INDEX = 0;
    public static final String EXTRA_SCENE_KEY = "scene_key";
    public static final String EXTRA_RESTORE_SCENE = "restore_scene";

    // ---- views
    public GLSurfaceView glSurfaceView;
    public TextView tvInstruction;
    public TextView tvDoubleTapHint;
    public View targetOverlay;
    public View joystickContainer;
    public View btnPlace;
    public ImageButton btnResetModel;
    public ImageButton btnAdjustPosition;
    public ImageButton btnModeToggle;
    public ImageButton btnLayers;
    public ImageButton btnTransparency;
    public ImageButton btnHideModel;
    public ImageButton btnSettings;
    public ImageButton btnFlash;
    public ARSceneRecordButton sceneRecordButton;
    public RotatedContentView rotationPanel;
    /** Optional status badge (label and icon) that turns with the UI; null while the layout has none. */
    public StatusBadge statusBadge;
    public ZoomSeekBarController heightSeekController;

    // ---- renderers and session
    public ModelRenderer modelRenderer;
    public BackgroundRenderer backgroundRenderer;
    public PlaneRenderer planeRenderer;
    public final Lazy<PlaneRenderer2> planeOutlineRenderer = LazyKt.lazy(new ActivityValueProvider(this, 0));
    public ArSessionController arSessionManager;
    public ARRenderCoordinator renderLoop;
    public Framebuffer framebuffer;
    public LocalArSession cloudSession;
    public volatile Pose latestPose;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // ---- placement model
    public ModelAlignment modelSettings;
    public PlanState modelManager;
    public float[] placementOffset = new float[3];
    public ValueAnimator placementInProgress;

    // ---- panels and controllers
    public PlacementSavePanel scanController;
    public LayerPanel modelBinder;
    public PlanPanel planController;
    public PlacementPopup opacityController;
    public OverlayLabelLayout uiLayoutController;
    public ArCaptureController captureController;
    public PlacementGestureController gestureController;
    public final SensorFilter cameraConfig = new SensorFilter();
    public DepthSettings depthSettings;
    public Dialog loadingDialog;
    public final Lazy<ArCalloutController> callouts = LazyKt.lazy(new ActivityValueProvider(this, 4));
    public final Lazy<ElementAlignmentController> elementAlignment = LazyKt.lazy(new ActivityValueProvider(this, 5));
    public final Lazy<SectionCutPopup> sectionPopup = LazyKt.lazy(new ArButtonState(this, 12));
    public RotationSensorListener rotationListener;
    public SensorManager sensorManager;

    // ---- logging
    public final Lazy<TrackingLog> lazyLogger = LazyKt.lazy(new ActivityValueProvider(this, 2));
    public String trackingHint;

    // ---- anchors and QR
    public Anchor modelAnchor;
    public final AnchorTracker anchorStore = new AnchorTracker();
    public QrAnchorTracker qrTracker;
    public final AtomicReference<Detection> pendingAnchor = new AtomicReference<>();
    public AlertDialog sceneUpdater;
    public final Collection<Detection> placedAnchors = new ConcurrentLinkedQueue<>();
    public List<CalibrationObservation> recordedAnchors = new ArrayList<>();
    public List<CalibrationObservation> activeAnchors = new ArrayList<>();
    public float[] qrAnchorMatrix;
    public final AtomicInteger detachGeneration = new AtomicInteger();
    public boolean qrEditing;
    public volatile boolean cameraFlag;
    public float gridSpacing = 0.1f;
    public boolean heightMode;
    public boolean ignoreHeight;
    public boolean updatingQrChecks;
    public boolean planeAssisted;
    public boolean wideAnchorSearch;

    // ---- state flags
    public volatile boolean targetFound;
    public volatile boolean modelPlaced;
    public volatile boolean isAdjusting;
    public volatile boolean planeMode;
    public boolean planMode;
    public volatile boolean modelHidden;
    public volatile boolean modelLoaded;
    public volatile boolean hasPose;
    public volatile boolean proAccess;
    /**
     * PlacementStatusTask skips its one-time preference defaults while this is set; nothing sets it
     * yet, so they run on the first "prepare" status with PRO access.
     */
    public volatile boolean stillInUse;
    public final Lazy<LicenseManager> proAccess$delegate = LazyKt.lazy(() -> new LicenseManager(this));
    public volatile boolean isSavingScene;
    public boolean pendingCapture;
    public boolean awaitingMediaConsent;
    public boolean placementPending;
    public boolean transparentInterior;
    public boolean occludedPartsVisible;
    public boolean showTextures = true;
    public boolean residentialView;
    public volatile boolean useDepth;
    public boolean unusedFlag = true;
    public final AtomicBoolean needsSessionResume = new AtomicBoolean(true);
    public final AtomicBoolean loadingActive = new AtomicBoolean(true);
    /** Dims the toolbar controls while the loading overlay shows (ArTaskRunnable 0/12); optional. */
    public app.ar3.LoadingOverlay loadingOverlay;
    /** Receives lastResult when ArTaskRunnable 7 runs; optional. */
    public app.ar3.ResultListener resultListener;
    public Object lastResult;
    public boolean planeDetected;
    public boolean instructionPinned;
    public boolean placementRequested;
    public boolean sessionRunning;
    public boolean reloadScheduled;
    public boolean placementPaused;
    public boolean userAdjusted;
    public int placementRetries;

    // ---- other values
    public volatile PlacementMode mode = PlacementMode.PLACEMENT;
    public int frameCounter;
    public float uiRotation;
    public Float screenRotation = 0f;
    public CalibrationStep tapGesture = CalibrationStep.NONE;
    public CalibrationStep previousTapGesture = CalibrationStep.NONE;
    public String sceneKey;
    public boolean restoreScene;
    public long lastTapMs;
    public int qrGeneration;
    /** Seconds the place is recorded after «Записать место» before it is written. */
    private static final int SAVE_SECONDS = 30;
    /** The last "search:n" second handed to the place panel. */
    private int searchSeconds = -1;
    /** The pending step of the recording countdown, null while none runs. */
    private Runnable saveCountdown;

    // ================================================================ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar_placement);
        Intent intent = getIntent();
        sceneKey = intent.getStringExtra(EXTRA_SCENE_KEY);
        restoreScene = intent.getBooleanExtra(EXTRA_RESTORE_SCENE, false);
        refreshProAccess();
        bindViews();
        createSession();
        createGlView();
        createPanels();
        bindToolbar();
        createSceneMemory();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        rotationListener = new RotationSensorListener(this);
        updateControlStates();
        new Thread(this::loadModel).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProAccess();
        // The session is made once (ARCore installed); a later resume resumes it.
        if (arSessionManager.arSession == null) arSessionManager.ensureArCoreInstalled();
        else arSessionManager.setRunning(true);
        sessionRunning = arSessionManager.arSession != null;
        glSurfaceView.onResume();
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer != null) {
            sensorManager.registerListener(rotationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        updateControlStates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) sensorManager.unregisterListener(rotationListener);
        arSessionManager.disableFlash();
        glSurfaceView.onPause();
        Session session = arSessionManager.arSession;
        if (session != null) session.pause();
        sessionRunning = false;
        needsSessionResume.set(true);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (qrTracker != null) qrTracker.close();
        // The teardown: the local session, the AR session once, the renderer's state.
        new ArTaskRunnable(this, 8).run();
        if (captureController != null) captureController.executor.shutdown();
        if (lazyLogger.isInitialized()) lazyLogger.getValue().close();
        detachAllAnchors();
        Session session = arSessionManager != null ? arSessionManager.arSession : null;
        if (session != null) session.close();
        super.onDestroy();
    }

    // ================================================================ creation

    private void bindViews() {
        glSurfaceView = findViewById(R.id.gl_surface_view);
        tvInstruction = findViewById(R.id.tv_instruction);
        tvDoubleTapHint = findViewById(R.id.tv_double_tap_hint);
        targetOverlay = findViewById(R.id.target_overlay);
        joystickContainer = findViewById(R.id.joystick_container);
        btnPlace = findViewById(R.id.btn_place);
        btnResetModel = findViewById(R.id.btn_reset_model);
        btnAdjustPosition = findViewById(R.id.btn_adjust_position);
        btnModeToggle = findViewById(R.id.btn_mode_toggle);
        btnLayers = findViewById(R.id.btn_layers);
        btnTransparency = findViewById(R.id.btn_transparency);
        btnHideModel = findViewById(R.id.btn_hide_model);
        btnSettings = findViewById(R.id.btn_settings);
        btnFlash = findViewById(R.id.btn_flash);
        sceneRecordButton = findViewById(R.id.btn_record_place);
        bindJoystick((ARPositionControls) joystickContainer);
    }

    /** The position controls drive the GL-thread adjustment tasks; apply commits, cancel restores. */
    private void bindJoystick(ARPositionControls controls) {
        controls.onAdjust = (height, yaw) -> queueJoystick((Float) height, (Float) yaw, 0);
        controls.onShift = (dx, dz) -> queueJoystick((Float) dx, (Float) dz, 2);
        controls.onCancel = () -> { cancelAdjustment(); return Unit.INSTANCE; };
        btnPlace.setOnClickListener(v -> glSurfaceView.queueEvent(new ARPlacementTask(this, 7)));
    }

    private Unit queueJoystick(float a, float b, int kind) {
        glSurfaceView.queueEvent(new ARTaskRunnable(this, a, b, kind));
        return Unit.INSTANCE;
    }

    private void createSession() {
        arSessionManager = new ArSessionController(this, new ActivityValueProvider(this, 13), new ArPlacementCallback(this, 8));
        modelSettings = new ModelAlignment(new ActivityValueProvider(this, 14), new ActivityValueProvider(this, 12),
                new ArButtonState(this, 4), new ArButtonState(this, 11));
        framebuffer = new Framebuffer();
        renderLoop = new ARRenderCoordinator(arSessionManager, modelSettings, anchorStore, framebuffer, new ArTools(0, this));
        qrTracker = new QrAnchorTracker(new ArPlacementCallback(this, 13));
        modelRenderer = new ModelRenderer();
    }

    private void createGlView() {
        glSurfaceView.setPreserveEGLContextOnPause(true);
        glSurfaceView.setEGLContextClientVersion(3);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.setRenderer(new ArGlRenderer());
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glSurfaceView.setWillNotDraw(false);
        gestureController = new PlacementGestureController(this, new ActivityValueProvider(this, 11), new ActivityValueProvider(this, 12),
                new ActivityValueProvider(this, 14), new ArPlacementCallback(this, 7), new ActivityValueProvider(this, 18), new ActivityValueProvider(this, 16));
        // The camera projection of the last drawn frame (a copy), for fitting the section view.
        gestureController.projectionProvider = () -> renderLoop.projectionMatrix.clone();
        gestureController.scaleDetector = new ScaleGestureDetector(this, new ScaleListener(0, gestureController));
        SceneTouchListener gestures = new SceneTouchListener(0, gestureController);
        // A tap on the placed model shows the callout of the element under it.
        GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                calloutController().onViewTap(e.getX(), e.getY(), glSurfaceView.getWidth(), glSurfaceView.getHeight());
                return true;
            }
        });
        glSurfaceView.setOnTouchListener((v, e) -> taps.onTouchEvent(e) | gestures.onTouch(v, e));
    }

    private void createPanels() {
        FrameLayout content = findViewById(android.R.id.content);
        modelBinder = new LayerPanel(this, new ArButtonState(this, 10), new ArPlacementCallback(this, 3));
        planController = new PlanPanel(this, null, () -> { setPlanMode(false); return Unit.INSTANCE; });
        content.addView(planController.root, new FrameLayout.LayoutParams(-1, -1));
        opacityController = new PlacementPopup(this, handler, new ArButtonState(this, 10), new ArPlacementCallback(this, 7));
        uiLayoutController = new OverlayLabelLayout(findViewById(R.id.top_panel), findViewById(R.id.bottom_panel), tvInstruction,
                null, null, null, null);
        scanController = new PlacementSavePanel(this, () -> { saveScene(); return Unit.INSTANCE; },
                () -> { cancelSceneSave(); return Unit.INSTANCE; }, () -> { continueWithoutSave(); return Unit.INSTANCE; },
                () -> { restartSession(false); return Unit.INSTANCE; });
        ARCaptureSurfaceView captureSurface = (ARCaptureSurfaceView) glSurfaceView;
        captureController = new ArCaptureController(this, captureSurface, new ArButtonState(this, 5), new ArButtonState(this, 3));
        getLifecycle().addObserver(captureController.lifecycleObserver);
        depthSettings = new DepthSettings(false, false);
    }

    private void bindToolbar() {
        // Index = ToolbarClickListener action; 0 marks an action without a button in the layout.
        // 13 is past the named actions: the default branch, editing the position.
        int[] ids = {R.id.btn_record_place, R.id.qr_apply_height, 0, R.id.btn_flash, 0,
                0, R.id.btn_plan, R.id.btn_mode_toggle, R.id.btn_settings, R.id.btn_layers,
                R.id.btn_transparency, R.id.btn_section, R.id.btn_hide_model, R.id.btn_adjust_position};
        for (int action = 0; action < ids.length; action++) {
            if (ids[action] != 0) findViewById(ids[action]).setOnClickListener(new ToolbarClickListener(this, action));
        }
        btnResetModel.setOnTouchListener(new SceneTouchListener(1, this));
        CheckBox ignore = findViewById(R.id.qr_ignore_height);
        ignore.setOnCheckedChangeListener(new PlacementCheckListener(this, 0));
        ((SeekBar) findViewById(R.id.initial_height)).setProgress(100);
    }

    /**
     * Reads the current model the main screen keeps (the demo cube, else bim_models/current_model.glb)
     * off the UI thread; the renderer and the layers take it on the GL thread, which opens the frame
     * loop, and the 2D plan gets its geometry (DispatchRunnable 19). As on the main screen's preview,
     * the demo cube gets its texture on the GL thread; the renderer takes the view settings.
     */
    private void loadModel() {
        GlbModelLoader loader = new GlbModelLoader(this);
        boolean demo = getSharedPreferences("app_prefs", 0).getBoolean("is_demo_model", false);
        GlbModel model = demo ? loader.createReinforcedCube() : loader.loadGlbFile(new File(getFilesDir(), "bim_models/current_model.glb"));
        if (model == null) {
            showMessage("Не удалось прочитать модель. Откройте файл на главном экране.");
            return;
        }
        glSurfaceView.queueEvent(() -> {
            if (demo) loader.uploadTexture();
            modelRenderer.loadModel(demo ? loader.applyCubeTexture(model) : model);
            // The element index the layers panel lists (the main screen builds it as its layers open).
            modelRenderer.spatialIndex = new ElementSpatialIndex(modelRenderer.elements);
            new ArPlacementUpdate(this, residentialView, showTextures, transparentInterior).run();
            modelBinder.loadModel(model);
            modelLoaded = true;
        });
        new DispatchRunnable(model, 19, this).run();
    }

    private void createSceneMemory() {
        if (sceneKey == null) return;
        cloudSession = new LocalArSession(this, sceneKey, restoreScene && proAccess, new ArPlacementCallback(this, 0),
                (key, value) -> Unit.INSTANCE, (key, value) -> {
                    onSceneEvent((String) key);
                    runOnUiThread(new PlacementStatusTask(this, (String) key, (Boolean) value));
                    return Unit.INSTANCE;
                },
                new ActivityValueProvider(this, 30));
    }

    /** The GL renderer of the AR view: creates the GL helpers and draws one AR frame per call. */
    private final class ArGlRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            backgroundRenderer = new BackgroundRenderer();
            backgroundRenderer.init();
            planeRenderer = new PlaneRenderer();
            try {
                planeOutlineRenderer.getValue().initRenderer();
            } catch (Exception e) {
                logDebugState("plane renderer: " + e.getMessage());
            }
            modelRenderer.initGlResources();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            arSessionManager.displayWidth = width;
            arSessionManager.displayHeight = height;
            framebuffer.resize(width, height);
            Session session = arSessionManager.arSession;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (session != null) session.setDisplayGeometry(rotation, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            renderLoop.renderFrame();
        }
    }

    // ================================================================ ArTools host callbacks

    public void onTrackingStateChanged(TrackingState state) {
        cameraFlag = state == TrackingState.TRACKING;
    }

    public void showMessage(String message) {
        runOnUiThread(new DispatchRunnable(this, 21, message));
    }

    public void logDebugState(String line) {
        lazyLogger.getValue().log(line);
    }

    public void applyPose(Pose cameraPose, boolean ready) {
        latestPose = cameraPose;
        if (ready && needsSessionResume.compareAndSet(true, false)) {
            runOnUiThread(new ArTaskRunnable(this, 11));
        }
    }

    public void updateLocalAr(Session session, Frame frame) {
        if (getElementStore().active) getElementStore().onFrame(frame, arSessionManager.displayWidth, arSessionManager.displayHeight);
        if (mode == PlacementMode.CALIBRATION) submitQrDecode(frame);
        LocalArSession local = cloudSession;
        if (local != null && !local.closed && local.scanning && local.processing.compareAndSet(false, true)) submitSceneFrame(local, frame);
        if (local != null && !local.closed) handOnSceneResult(local, session);
        // A restart that ARPlacementTask 8 (passive) or 9 (full, restoring the place) asked for.
        if (local != null && local.restartPending) {
            boolean restore = local.fullRestart;
            local.restartPending = local.fullRestart = false;
            new ArPlacementTask2(restore, this, 0).run();
        }
    }

    /**
     * Hands what the scene session reports on to the place panel (PlacementStatusTask through
     * sensorSource: "search:n" seconds, "searchhint:MODE", a failure's message) and anchors the model
     * where a found place puts it (the map's model matrix taken into this world), then "restored".
     * Results come only from a search or capture started with PRO; checkProAccess drops them once
     * the licence is gone.
     */
    private void handOnSceneResult(LocalArSession local, Session session) {
        if (local.searching) {
            int seconds = (int) ((SystemClock.elapsedRealtime() - local.searchStartTime) / 1000L);
            if (seconds != searchSeconds) local.sensorSource.invoke("search:" + (searchSeconds = seconds), false);
        }
        SearchFeedback feedback = local.pendingFeedback.getAndSet(null);
        if (feedback != null && feedback.generation == local.generationCounter.get() && feedback.hint != local.lastHint) {
            local.lastHint = feedback.hint;
            local.sensorSource.invoke("searchhint:" + feedback.hint, false);
        }
        SceneResult result = local.pendingResult.getAndSet(null);
        if (result == null || result.generation != local.generationCounter.get() || !local.checkProAccess()) return;
        local.searching = false;
        local.scanning = false;
        if (result.message != null) {
            local.sensorSource.invoke(result.message, local.tracking);
            return;
        }
        float[] model = AppHelpers.multiplyMatrices(result.pose, result.map.modelMatrix);
        Anchor anchor = session.createAnchor(Pose.makeTranslation(model[12], model[13], model[14]));
        if (modelAnchor != null) modelAnchor.detach();
        anchorStore.setReference(anchor, anchor.getPose());
        modelAnchor = anchor;
        modelSettings.setBaseMatrix(model);
        targetFound = true;
        modelPlaced = true;
        local.sensorSource.invoke("restored", false);
    }

    /** While searching, a plane under the screen centre hides the search instruction. */
    public void drawScenePlanes(Session session, Frame frame) {
        if ((targetFound && !planeMode) || planeDetected) return;
        HitResult hit = centerPlaneHit(frame);
        if (hit == null) return;
        planeDetected = true;
        runOnUiThread(new ArTaskRunnable(this, 0));
    }

    public void updatePlacement(Frame frame) {
        if (targetFound || mode != PlacementMode.PLACEMENT || isCloudActive()) return;
        frameCounter++;
        Anchor anchor = hitCenter(frame);
        if (anchor == null) return;
        if (modelAnchor != null) modelAnchor.detach();
        modelAnchor = anchor;
        targetFound = true;
        runOnUiThread(new ARPlacementTask(this, 13));
    }

    public boolean isReady() {
        return renderLoop.ready && modelPlaced;
    }

    public void clearPendingFlag() {
        if (loadingActive.compareAndSet(true, false)) runOnUiThread(new ArTaskRunnable(this, 12));
    }

    // ================================================================ frames

    private Anchor hitCenter(Frame frame) {
        HitResult hit = centerPlaneHit(frame);
        return hit != null ? ((Plane) hit.getTrackable()).createAnchor(hit.getHitPose()) : null;
    }

    /** The nearest tracked plane along the camera's viewing ray (the screen centre). */
    private static HitResult centerPlaneHit(Frame frame) {
        Pose camera = frame.getCamera().getPose();
        float[] z = camera.getZAxis();
        for (HitResult hit : frame.hitTest(camera.getTranslation(), 0, new float[]{-z[0], -z[1], -z[2]}, 0)) {
            if (hit.getTrackable() instanceof Plane && hit.getTrackable().getTrackingState() == TrackingState.TRACKING
                    && ((Plane) hit.getTrackable()).getSubsumedBy() == null && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
                return hit;
            }
        }
        return null;
    }

    private void submitQrDecode(Frame frame) {
        QrScannerOverlayView reticle = findViewById(R.id.qr_scan_reticle);
        QrScanRegion region = reticle != null ? reticle.getScanRegion$app_release() : null;
        if (region == null || pendingAnchor.get() != null || !qrTracker.running.compareAndSet(false, true)) {
            consumeQrResult(frame);
            return;
        }
        try {
            Image image = frame.acquireCameraImage();
            Camera camera = frame.getCamera();
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            float[] transform = new float[6];
            // View positions of image pixels (0,0), (1,0) and (0,1): the affine map QrDecodeTask applies.
            frame.transformCoordinates2d(com.google.ar.core.Coordinates2d.IMAGE_PIXELS, new float[]{0f, 0f, 1f, 0f, 0f, 1f},
                    com.google.ar.core.Coordinates2d.VIEW, transform);
            qrTracker.executor.execute(new QrDecodeTask(image, qrTracker, image.getWidth(), image.getHeight(),
                    qrTracker.generation.get(), SystemClock.elapsedRealtime(), camera.getPose(), 0, 0, transform, region,
                    intrinsics.getPrincipalPoint(), intrinsics.getFocalLength()));
        } catch (Exception e) {
            qrTracker.running.set(false);
        }
        consumeQrResult(frame);
    }

    private void consumeQrResult(Frame frame) {
        DecodeResult result = (DecodeResult) qrTracker.pending.getAndSet(null);
        if (result == null) return;
        if (result.message != null) showMessage(result.message);
        Detection detection = qrTracker.trackQrCode(frame, result, SystemClock.elapsedRealtime());
        if (detection != null && pendingAnchor.compareAndSet(null, detection)) {
            runOnUiThread(new DispatchRunnable(this, 16, detection));
        } else if (detection != null) {
            detection.anchor.detach();
        }
    }

    private void submitSceneFrame(LocalArSession local, Frame frame) {
        try {
            Image image = frame.acquireCameraImage();
            Camera camera = frame.getCamera();
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            float[] pose = new float[16];
            camera.getPose().toMatrix(pose, 0);
            local.executor.execute(new SceneProcessor(image, local, local.generationCounter.get(), local.tracking,
                    local.fallbackPlacement, intrinsics.getFocalLength(), intrinsics.getPrincipalPoint(), pose, frame.getTimestamp() / 1_000_000L));
        } catch (Exception e) {
            local.processing.set(false);
        }
    }

    // ================================================================ dialogs and modes

    public void showHeightAfterQrDialog() {
        // The height step scans in QR mode (the QR alignment's result left it).
        enterQrMode();
        heightMode = true;
        updateQrScanOptions();
        showCalibrationHint();
        tvInstruction.setText("Считайте высотные QR-метки и нажмите «Применить высоту»");
    }

    public void showSettingsDialog() {
        app.ar.TaggedHolder sheet = new app.ar.TaggedHolder(this);
        LinearLayout rows = (LinearLayout) sheet.tertiary;
        sheet.createSwitchRow(rows, "Архитектурная визуализация", null, residentialView, false, true, false, new ArToggleCallback(this, sheet, 0));
        sheet.createSwitchRow(rows, "Текстуры", null, showTextures, residentialView, false, false, new ArToggleCallback(this, sheet, 1));
        sheet.createSwitchRow(rows, "Показывать перекрытые части", null, occludedPartsVisible, !proAccess, true, false, new ArPlacementCallback(this, 1));
        sheet.createSwitchRow(rows, "Прозрачный интерьер", null, transparentInterior, residentialView, false, false, new ArPlacementCallback(this, 2));
        sheet.createSwitchRow(rows, "Скрывать модель дальше 10 м", null, modelRenderer.clipRadius > 0f, !proAccess, true, false, new ArPlacementCallback(this, 4));
        // Depth API switches on the GL thread; a refusal shows its error and the sheet again, switched off.
        sheet.createSwitchRow(rows, "Depth API", null, useDepth, !proAccess, true, false, on -> {
            glSurfaceView.queueEvent(new PlacementStatusTask(this, (Boolean) on, ok -> {
                if (!(Boolean) ok) {
                    ((ArPanel) sheet.secondary).dismiss();
                    showSettingsDialog();
                }
                return Unit.INSTANCE;
            }));
            return Unit.INSTANCE;
        });
        ArPanel panel = (ArPanel) sheet.secondary;
        panel.setContent(rows);
        panel.show();
    }

    public void showCalibrationHint() {
        tvInstruction.setVisibility(View.VISIBLE);
        tvInstruction.setText(getQrInstructionText());
        // The height button counts the height markers placed so far (TaskRunnable 3).
        new TaskRunnable(placedAnchors.size(), this, getQrInstructionText(), 3).run();
        findViewById(R.id.qr_scan_reticle).setVisibility(View.VISIBLE);
    }

    public void enterQrMode() {
        if (!proAccess) return;
        mode = PlacementMode.CALIBRATION;
        qrEditing = false;
        placedAnchors.clear();
        detachGeneration.incrementAndGet();
        qrTracker.generation.incrementAndGet();
        updateQrScanOptions();
        updateQrEditButton();
        showCalibrationHint();
        updateControlStates();
    }

    public void exitQrMode() {
        mode = PlacementMode.PLACEMENT;
        heightMode = false;
        qrEditing = false;
        detachGeneration.incrementAndGet();
        qrTracker.reset();
        Detection pending = pendingAnchor.getAndSet(null);
        if (pending != null) pending.anchor.detach();
        for (Detection d : placedAnchors) d.anchor.detach();
        placedAnchors.clear();
        findViewById(R.id.qr_scan_reticle).setVisibility(View.GONE);
        tvInstruction.setVisibility(View.GONE);
        updateQrScanOptions();
        updateControlStates();
    }

    /**
     * Starts the alignment by elements on the points marked so far: each element callout's element
     * and the point tapped on it. With fewer than two or more than four the controller only shows
     * the hint about marking points.
     */
    public void publishSceneElements() {
        List<ElementAlignmentTarget> targets = new ArrayList<>();
        for (SceneLabel label : calloutController().calloutViews.values()) {
            targets.add(new ElementAlignmentTarget(label.index, label.name, label.point, new ArrayList<>(modelRenderer.getElementsFor(label.index))));
        }
        elementAlignment.getValue().startAlignment(targets);
    }

    // ================================================================ session

    public void restartSession(boolean keepScene) {
        // Task 2 resets the controls as well, so it runs on the UI thread.
        runOnUiThread(new ARPlacementTask(this, 2));
        if (keepScene && cloudSession != null) glSurfaceView.queueEvent(new ARPlacementTask(this, 9));
        else glSurfaceView.queueEvent(new ARPlacementTask(this, 8));
        needsSessionResume.set(true);
        requestInitialPlane();
    }

    public boolean isCloudActive() {
        LocalArSession local = cloudSession;
        return local != null && local.scanning;
    }

    public void pauseScene() {
        LocalArSession local = cloudSession;
        if (local != null) local.paused = true;
        updateRecordButton();
    }

    public void startCloudCapture() {
        if (cloudSession == null || !proAccess) return;
        glSurfaceView.queueEvent(new ARPlacementTask(this, 9));
    }

    public void refreshProAccess() {
        proAccess = proAccess$delegate.getValue().getLicenseStatus().getHasProAccess();
    }

    public boolean isBusy() {
        LocalArSession local = cloudSession;
        return isSavingScene || placementPending || (local != null && local.isBusy());
    }

    private void onSceneEvent(String event) {
        if ("pro_required".equals(event)) runOnUiThread(() -> {
            refreshProAccess();
            updateRecordButton();
        });
    }

    /**
     * «Записать место»: on the GL thread takes the model placement relative to ARCore world space
     * (ArPlacementCallback 9 with the identity) and starts the place capture with it; the panel
     * then counts SAVE_SECONDS down, after which the captured place is written and the outcome
     * shown. Without a placed model or PRO access nothing is recorded.
     */
    private void saveScene() {
        LocalArSession local = cloudSession;
        if (local == null || isSavingScene) return;
        isSavingScene = true;
        updateRecordButton();
        glSurfaceView.queueEvent(() -> {
            float[] identity = new float[16];
            android.opengl.Matrix.setIdentityM(identity, 0);
            ScenePlacement placement = (ScenePlacement) new ArPlacementCallback(this, 9).invoke(identity);
            boolean started = local.beginCapture(placement);
            runOnUiThread(() -> {
                if (started) {
                    updateControlStates();
                    countDownSave(local, SAVE_SECONDS);
                } else {
                    finishSceneSave(placement == null ? "Место не записано: модель ещё не привязана." : null);
                }
            });
        });
    }

    /** One step of the recording countdown; at zero the capture is written (on the session's executor). */
    private void countDownSave(LocalArSession local, int remaining) {
        if (!isSavingScene || local != cloudSession || isFinishing()) return;
        if (scanController != null) scanController.showSavingState(remaining);
        if (remaining > 0) {
            saveCountdown = () -> countDownSave(local, remaining - 1);
            handler.postDelayed(saveCountdown, 1000L);
            return;
        }
        saveCountdown = null;
        local.saveCapturedScene(message -> {
            runOnUiThread(() -> finishSceneSave(message != null ? (String) message : "Место сохранено"));
            return Unit.INSTANCE;
        });
    }

    private void finishSceneSave(String message) {
        isSavingScene = false;
        if (isFinishing() || isDestroyed()) return;
        updateControlStates();
        if (message != null) showMessage(message);
    }

    /** «Отмена» during the recording: stops the countdown and drops the capture unsaved. */
    private void cancelSceneSave() {
        if (saveCountdown != null) handler.removeCallbacks(saveCountdown);
        saveCountdown = null;
        LocalArSession local = cloudSession;
        if (local != null && local.running) {
            local.scanning = false;
            local.finalizeSession();
            // A new generation, so frames of the capture still in flight are dropped.
            glSurfaceView.queueEvent(local::resetState);
        }
        if (scanController != null) scanController.hide();
        isSavingScene = false;
        updateControlStates();
    }

    private void continueWithoutSave() {
        glSurfaceView.queueEvent(new ARPlacementTask(this, 5));
    }

    public void navigateHome() {
        Intent home = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);
        finish();
    }

    // ================================================================ placement

    public void requestInitialPlane() {
        targetFound = false;
        planeDetected = false;
        tvInstruction.setVisibility(View.VISIBLE);
        tvInstruction.setText("Наведите камеру на пол и плавно осмотритесь");
        targetOverlay.setVisibility(View.VISIBLE);
        updateControlStates();
    }

    public void requestPlacement() {
        if (placementPending || !targetFound) return;
        placementPending = true;
        glSurfaceView.queueEvent(new ARPlacementTask(this, 0));
    }

    public void attemptPlacement() {
        placementRequested = true;
        glSurfaceView.queueEvent(new ArTaskRunnable(this, 10));
    }

    public void resetPlacementState() {
        tapGesture = CalibrationStep.NONE;
        previousTapGesture = CalibrationStep.NONE;
        placementPending = false;
    }

    public void updateCameraPose(Pose pose) {
        latestPose = pose;
    }

    public void reloadModel() {
        modelLoaded = false;
        findViewById(R.id.ar_loading).setVisibility(View.VISIBLE);
        loadingActive.set(true);
        new Thread(this::loadModel).start();
    }

    public void updateUi() {
        updateControlStates();
        updateRecordButton();
        updateHideButton();
    }

    public void cancelAdjustment() {
        glSurfaceView.queueEvent(new ARPlacementTask(this, -1));
    }

    /** The callouts' «Привязка» button (ArCalloutController.alignSource): aligns by the selected elements. */
    public void refreshState() {
        publishSceneElements();
    }

    public void applySection() {
        glSurfaceView.queueEvent(new ARPlacementTask(this, 1));
    }

    public void setPlaneMode(boolean enabled) {
        planeMode = enabled;
        if (enabled) requestInitialPlane();
        updateControlStates();
    }

    public void setPlanMode(boolean enabled) {
        planMode = enabled;
        planController.root.setVisibility(enabled ? View.VISIBLE : View.GONE);
        glSurfaceView.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        updateControlStates();
    }

    // ================================================================ anchors

    public void clearActiveAnchors() {
        for (CalibrationObservation o : activeAnchors) o.anchor.detach();
        activeAnchors = new ArrayList<>();
    }

    public void clearRecordedAnchors() {
        for (CalibrationObservation o : recordedAnchors) o.anchor.detach();
        recordedAnchors = new ArrayList<>();
    }

    public void detachAllAnchors() {
        detachGeneration.incrementAndGet();
        for (Detection d : placedAnchors) d.anchor.detach();
        placedAnchors.clear();
        clearActiveAnchors();
    }

    /** The tracked, yaw-only matrix of the model anchor (the source of ModelAlignment.matrixSupplier). */
    public float[] modelAnchorMatrix() {
        return modelAnchor != null ? anchorStore.trackedPose(modelAnchor) : null;
    }

    // ================================================================ scan settings

    public void confirmScanSettings() {
        glSurfaceView.queueEvent(new ARPlacementTask(this, 16));
    }

    public void resumePlacement() {
        placementPaused = false;
        updateControlStates();
    }

    public void cancelScanSettings() {
        heightMode = false;
        updateQrScanOptions();
    }

    public void clearLoadedQualityElement() {
        for (Detection d : placedAnchors) d.anchor.detach();
        placedAnchors.clear();
        showCalibrationHint();
    }

    public void updateQrScanOptions() {
        boolean calibration = mode == PlacementMode.CALIBRATION;
        updatingQrChecks = true;
        CheckBox ignore = findViewById(R.id.qr_ignore_height);
        ignore.setChecked(ignoreHeight);
        ignore.setVisibility(calibration && !heightMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.qr_apply_height).setVisibility(calibration && heightMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.qr_pro_badge).setVisibility(calibration && !proAccess ? View.VISIBLE : View.GONE);
        updatingQrChecks = false;
    }

    // ================================================================ UI refresh

    public void updateControlStates() {
        boolean placement = mode == PlacementMode.PLACEMENT && !planeMode && !isCloudActive();
        setEnabled(btnResetModel, placement && modelPlaced && !isAdjusting);
        setEnabled(btnAdjustPosition, placement && targetFound);
        setEnabled(btnPlace, targetFound && !placementPending);
        setEnabled(btnHideModel, targetFound);
        btnModeToggle.setSelected(mode == PlacementMode.CALIBRATION);
        findViewById(R.id.qr_scan_options).setVisibility(mode == PlacementMode.CALIBRATION ? View.VISIBLE : View.GONE);
        joystickContainer.setVisibility(isAdjusting ? View.VISIBLE : View.GONE);
        updateHideButton();
        updateRecordButton();
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    public void updateRecordButton() {
        boolean enabled = proAccess && cloudSession != null && modelPlaced && !isSavingScene && !pendingCapture;
        sceneRecordButton.recording = isSavingScene;
        setEnabled(sceneRecordButton, enabled || isSavingScene);
    }

    public void updateHideButton() {
        btnHideModel.setImageResource(hideModelIcon());
    }

    public int hideModelIcon() {
        return modelHidden ? R.drawable.ic_model_hidden : R.drawable.ic_view_white;
    }

    public void setFlashIcon(int drawable) {
        btnFlash.setImageResource(drawable);
    }

    public void updateQrEditButton() {
        btnModeToggle.setActivated(qrEditing);
    }

    public CharSequence getQrInstructionText() {
        if (heightMode) return "Наведите прицел на высотную QR-метку";
        if (qrEditing) return "Считайте QR, чтобы исправить его координаты";
        return "Наведите прицел на QR-метку модели";
    }

    public void positionDoubleTapHint() {
        View anchor = btnAdjustPosition;
        tvDoubleTapHint.setX(anchor.getX() + (anchor.getWidth() - tvDoubleTapHint.getWidth()) / 2f);
        tvDoubleTapHint.setY(anchor.getY() - tvDoubleTapHint.getHeight());
    }

    public void updateTrackingHint() {
        if (mode == PlacementMode.CALIBRATION && trackingHint == null) return;
        tvInstruction.setVisibility(trackingHint != null ? View.VISIBLE : View.GONE);
        if (trackingHint != null) tvInstruction.setText(trackingHint);
    }

    // ================================================================ gestures

    public void handleAction(CalibrationStep action) {
        long now = SystemClock.elapsedRealtime();
        boolean doubleTap = action == previousTapGesture && now - lastTapMs < 400L;
        previousTapGesture = action;
        tapGesture = action;
        lastTapMs = now;
        if (!doubleTap) {
            tvDoubleTapHint.setAlpha(1f);
            tvDoubleTapHint.setVisibility(View.VISIBLE);
            positionDoubleTapHint();
            handler.postDelayed(new ARPlacementTask(this, 4), 2000L);
            return;
        }
        // Task 4 fades the hint view, so it runs on the UI thread.
        runOnUiThread(new ARPlacementTask(this, 4));
        if (action == CalibrationStep.RESET_MODEL) restartSession(false);
        else if (action == CalibrationStep.EDIT_POSITION) requestPlacement();
    }

    // ================================================================ accessors

    public PlanPanel planPanel() {
        return planController;
    }

    public ArCalloutController calloutController() {
        return callouts.getValue();
    }

    public SectionCutPopup getAnchorTracker() {
        return sectionPopup.getValue();
    }

    public SectionCutPopup getSectionController() {
        return sectionPopup.getValue();
    }

    public ElementAlignmentController getElementStore() {
        return elementAlignment.getValue();
    }

    /** registerForActivityResult with the arguments in the order ArCaptureController passes them. */
    public <I, O> ActivityResultLauncher<I> registerForResult(ActivityResultCallback<O> callback, ActivityResultContract<I, O> contract) {
        return registerForActivityResult(contract, callback);
    }

    /** A status badge: the label sits in a container that is turned as a whole, the icon on its own. */
    public static final class StatusBadge {
        public final TextView label;
        public final View icon;

        public StatusBadge(TextView label, View icon) {
            this.label = label;
            this.icon = icon;
        }
    }
}
