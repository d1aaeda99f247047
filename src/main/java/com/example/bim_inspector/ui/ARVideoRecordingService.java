package com.example.bim_inspector.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.n0;

import com.example.bim_inspector.R;

import app.ar.MediaStoreEntry;
import app.ar3.RecorderErrorListener;
import app.ar3.RecordingState;
import app.ar3.ScreenCaptureCallback;
import app.ar3.ServiceTask;
import app.ar3.SurfaceTextureRenderer;
import app.dispatch.DispatchRunnable;
import app.viewer.DragCommand;

/**
 * Foreground service that records the AR part of the screen (no sound) into an MP4 in the
 * gallery. The MediaProjection mirrors the whole display into a SurfaceTexture; the
 * SurfaceTextureRenderer copies the AR crop of each frame into the MediaRecorder's input surface.
 * All recording work runs on one worker thread.
 */
public final class ARVideoRecordingService extends Service {
    public static final String ACTION_STOP = "com.example.bim_inspector.AR_VIDEO_STOP";
    public static final String ACTION_CHANGED = "com.example.bim_inspector.AR_VIDEO_CHANGED";
    private static final String CHANNEL_ID = "ar_video";
    private static final int NOTIFICATION_ID = 4702;

    /** Shared recording state, read by the AR screen. Every change is broadcast. */
    public static volatile RecordingState state = RecordingState.IDLE;
    /** elapsedRealtime when the current recording started; the AR screen shows the time since. */
    public static volatile long statusMessage;

    public HandlerThread handlerThread;
    public Handler workerHandler;
    public volatile boolean isStopping;

    public SurfaceTextureRenderer glRenderer;
    public int videoWidth;
    public int videoHeight;
    public Rect cropRect = new Rect();
    public VirtualDisplay virtualDisplay;
    public int screenDensityDpi;

    private MediaProjection projection;
    private ScreenCaptureCallback projectionCallback;
    private MediaRecorder recorder;
    private MediaStoreEntry entry;
    private ParcelFileDescriptor output;
    private boolean recorderStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("ARVideoRecorder");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            if (state == RecordingState.IDLE) {
                stopSelf();
            } else {
                workerHandler.post(new ServiceTask(this, 1));
            }
            return START_NOT_STICKY;
        }
        // One recording at a time: a second start while busy is ignored.
        if (state != RecordingState.IDLE) {
            return START_NOT_STICKY;
        }
        isStopping = false;
        setState(RecordingState.STARTING);
        try {
            // The projection may be obtained only once the service is in the foreground with the
            // mediaProjection type.
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                n0.p(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            onRecordingError(e);
            return START_NOT_STICKY;
        }
        workerHandler.post(new DispatchRunnable(this, 23, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops whatever is still running, then ends the worker thread after its queue.
        workerHandler.post(new ServiceTask(this, 2));
        super.onDestroy();
    }

    /** Worker thread: sets up projection, GL copy and recorder from the start intent. */
    public void startRecording(Intent intent) throws Exception {
        if (isStopping || state != RecordingState.STARTING) return;
        Intent consent = intent.getParcelableExtra("consent");
        videoWidth = intent.getIntExtra("width", 0);
        videoHeight = intent.getIntExtra("height", 0);
        cropRect = new Rect(intent.getIntExtra("left", 0), intent.getIntExtra("top", 0),
                intent.getIntExtra("right", 0), intent.getIntExtra("bottom", 0));
        int rotation = intent.getIntExtra("rotation", 0);
        if (consent == null || videoWidth <= 0 || videoHeight <= 0 || cropRect.isEmpty()
                || !new Rect(0, 0, videoWidth, videoHeight).contains(cropRect)) {
            throw new IllegalArgumentException("Invalid recording request");
        }
        screenDensityDpi = getResources().getDisplayMetrics().densityDpi;

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager != null ? manager.getMediaProjection(Activity.RESULT_OK, consent) : null;
        if (projection == null) {
            throw new IllegalStateException("MediaProjection unavailable");
        }
        projectionCallback = new ScreenCaptureCallback(this);
        projection.registerCallback(projectionCallback, workerHandler);

        // Encoders need even sizes, so the output drops an odd last row or column of the crop.
        int outWidth = cropRect.width() & ~1;
        int outHeight = cropRect.height() & ~1;
        entry = new MediaStoreEntry(this, true);
        output = getContentResolver().openFileDescriptor(entry.uri, "rw");
        if (output == null) throw new IllegalStateException("Cannot open video output");

        recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
        recorder.setOnErrorListener(new RecorderErrorListener(this));
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(outWidth, outHeight);
        recorder.setVideoFrameRate(30);
        recorder.setVideoEncodingBitRate(Math.max(2_000_000, outWidth * outHeight * 4));
        recorder.setOrientationHint(rotation);
        recorder.setOutputFile(output.getFileDescriptor());
        recorder.prepare();

        SurfaceTextureRenderer renderer = new SurfaceTextureRenderer(outWidth, outHeight);
        glRenderer = renderer;
        setUpGl(renderer, recorder.getSurface());
        renderer.setCrop(videoWidth, videoHeight, cropRect);
        DragCommand drawFrame = new DragCommand(this, 13, renderer);
        renderer.surfaceTexture.setOnFrameAvailableListener(texture -> drawFrame.invoke(), workerHandler);

        recorder.start();
        recorderStarted = true;
        statusMessage = SystemClock.elapsedRealtime();
        // RECORDING before the display exists, so its first frame is already drawn (DragCommand 13).
        setState(RecordingState.RECORDING);
        virtualDisplay = projection.createVirtualDisplay("ARVideo", videoWidth, videoHeight, screenDensityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, renderer.surface, null, workerHandler);
    }

    /** Ends the recording, saves the video when anything was recorded, and stops the service. */
    public void stopRecording(String message) {
        if (isStopping || state == RecordingState.IDLE) return;
        isStopping = true;
        setState(RecordingState.STOPPING);
        boolean saved = false;
        if (recorder != null) {
            try {
                if (recorderStarted) {
                    recorder.stop();
                    saved = true;
                }
            } catch (RuntimeException e) {
                // stop() throws when no frame reached the encoder; the file is then unusable.
                Log.w("ARVideo", "Stopping recorder failed", e);
            }
            recorder.release();
            recorder = null;
        }
        recorderStarted = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        if (projection != null) {
            if (projectionCallback != null) projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        projectionCallback = null;
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
            output = null;
        }
        if (entry != null) {
            try {
                if (saved) {
                    entry.publish();
                } else {
                    getContentResolver().delete(entry.uri, null, null);
                }
            } catch (Exception e) {
                Log.w("ARVideo", "Finishing the video entry failed", e);
            }
            entry = null;
        }
        if (message != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
        }
        setState(RecordingState.IDLE);
        isStopping = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Any failure ends the recording on the worker thread with a message to the user. */
    public void onRecordingError(Exception error) {
        if (Looper.myLooper() != workerHandler.getLooper()) {
            workerHandler.post(new DispatchRunnable(this, 24, error));
            return;
        }
        Log.w("ARVideo", "Recording failed", error);
        stopRecording(state == RecordingState.RECORDING
                ? "Не удалось продолжить видеозапись."
                : "Не удалось начать видеозапись.");
    }

    private void setState(RecordingState newState) {
        state = newState;
        sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName()));
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Видеозапись AR",
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, ARVideoRecordingService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ar_video)
                .setContentTitle("Идёт видеозапись AR")
                .setContentText("Видео без звука сохранится в галерею")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_ar_video_stop, "Остановить", stop)
                .build();
    }

    /**
     * EGL context on the recorder surface, the copy program and the external texture that
     * receives the mirrored display.
     */
    private static void setUpGl(SurfaceTextureRenderer renderer, Surface recorderSurface) {
        renderer.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(renderer.eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(renderer.eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("No recordable EGL config");
        }
        renderer.eglContext = EGL14.eglCreateContext(renderer.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        renderer.eglSurface = EGL14.eglCreateWindowSurface(renderer.eglDisplay, configs[0], recorderSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(renderer.eglDisplay, renderer.eglSurface, renderer.eglSurface, renderer.eglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed");
        }

        int vertex = SurfaceTextureRenderer.compileShader(
                "uniform mat4 uMatrix;\n"
                        + "attribute vec4 aPosition;\n"
                        + "attribute vec4 aUv;\n"
                        + "varying vec2 vUv;\n"
                        + "void main() {\n"
                        + "  gl_Position = aPosition;\n"
                        + "  vUv = (uMatrix * aUv).xy;\n"
                        + "}\n", GLES20.GL_VERTEX_SHADER);
        int fragment = SurfaceTextureRenderer.compileShader(
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "uniform samplerExternalOES uImage;\n"
                        + "varying vec2 vUv;\n"
                        + "void main() {\n"
                        + "  gl_FragColor = texture2D(uImage, vUv);\n"
                        + "}\n", GLES20.GL_FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException(log);
        }
        renderer.program = program;

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        renderer.textureId = texture[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, renderer.textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        renderer.surfaceTexture = new SurfaceTexture(renderer.textureId);
        renderer.surface = new Surface(renderer.surfaceTexture);
    }
}
