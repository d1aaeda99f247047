package scene;

import android.media.Image;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.Anchor;

import app.ar.BimModelStore;
import app.ar.DialogFactory;
import app.ar.TaggedHolder;
import content.ReferenceStore;
import app.ar3.ActivityValueProvider;
import app.ar3.ArPlacementCallback;
import app.ar3.PlacementCallbacks;
import app.qr.NamedThreadFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State of one local AR placement session. Fields marked volatile are read across the executor
 * thread and the caller's thread.
 */
public final class LocalArSession {
    public final String sceneId;
    public final ArPlacementCallback frameSource;
    public final PlacementCallbacks cameraSource;
    public final PlacementCallbacks sensorSource;
    public final ActivityValueProvider sessionSource;
    public volatile boolean proActive;
    public final ExecutorService executor;
    public final AtomicBoolean processing;
    public final AtomicInteger generationCounter;
    public final AtomicReference<SceneResult> pendingResult;
    public final AtomicReference<SearchFeedback> pendingFeedback;
    public final SceneFileCache sceneStore;
    public final BimModelStore routeStore;
    public final TaggedHolder matcher;
    public final ReferenceStore estimator;
    public com.google.ar.core.Anchor anchor;
    public PlaneTracker searchCache;
    public float[] anchorPose;
    public long anchorTimestamp;
    public DialogFactory sectionIndex;
    public volatile boolean paused;
    public volatile boolean scanning;
    public volatile boolean tracking;
    public volatile boolean closed;
    public volatile boolean reset;
    public volatile boolean saved;
    public boolean placed;
    public volatile boolean stable;
    public volatile boolean pending;
    public long holdStartTime;
    public long lastStableTime;
    public int matchedGeneration;
    public int pendingGeneration;
    public long searchStartTime;
    public ScenePlacement fallbackPlacement;
    public boolean searching;
    public PlacementMode lastHint;

    public LocalArSession(ARPlacementActivity activity, String sceneId, boolean proActive, ArPlacementCallback frameSource, PlacementCallbacks cameraSource, PlacementCallbacks sensorSource, ActivityValueProvider sessionSource) {
        this.sceneId = sceneId;
        this.frameSource = frameSource;
        this.cameraSource = cameraSource;
        this.sensorSource = sensorSource;
        this.sessionSource = sessionSource;
        // Pro mode starts only when both the argument and sessionSource agree.
        this.proActive = proActive && (Boolean) sessionSource.invoke();
        // The single-thread executor runs tasks submitted here one at a time, in submission order.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
        this.processing = new AtomicBoolean(false);
        this.generationCounter = new AtomicInteger();
        this.pendingResult = new AtomicReference<>();
        this.pendingFeedback = new AtomicReference<>();
        File internalDirectory = new File(activity.getFilesDir(), "local_ar_scenes");
        this.sceneStore = new SceneFileCache(internalDirectory);
        this.routeStore = new BimModelStore(internalDirectory);
        new File(activity.getExternalFilesDir(null), "scene-search-diagnostics.txt");
        this.matcher = new TaggedHolder(10, (byte) 0);
        this.estimator = new ReferenceStore(1);
        // -1 means no generation has been matched or is pending.
        this.matchedGeneration = -1;
        this.pendingGeneration = -1;
        // The initial task receives the proActive argument, not the combined field value.
        this.executor.execute(new SceneTask(this, proActive));
    }

    public boolean isBusy() {
        return this.stable || this.pending;
    }

    /**
     * Returns whether pro access holds. On losing it, active state is torn down and "pro_required"
     * is sent once. Later calls with nothing active only return false.
     */
    public boolean checkProAccess() {
        if ((Boolean) this.sessionSource.invoke()) {
            return true;
        }
        if (this.proActive || isBusy()) {
            this.proActive = false;
            this.scanning = false;
            this.pendingResult.set(null);
            this.holdStartTime = 0L;
            this.matchedGeneration = -1;
            this.saved = false;
            resetTracking();
            this.sensorSource.invoke("pro_required", false);
        }
        return false;
    }

    public void resetTracking() {
        this.placed = false;
        this.stable = false;
        this.pending = false;
        this.lastStableTime = 0L;
        this.pendingGeneration = -1;
        this.searchStartTime = 0L;
        this.searching = false;
        // Incrementing the counter invalidates results still being computed for the previous
        // generation.
        this.generationCounter.incrementAndGet();
        com.google.ar.core.Anchor currentAnchor = this.anchor;
        // The anchor is detached before the reference is dropped.
        if (currentAnchor != null) currentAnchor.detach();
        this.anchor = null;
        this.anchorTimestamp = 0L;
        this.anchorPose = null;
        this.executor.execute(new SceneTask(this, 2));
    }

    /**
     * Converts the luma plane of image into a grayscale frame whose longer side is at most 800
     * pixels. Intrinsics are scaled to match.
     */
    public static SceneImage buildFrame(Image image, float[] intrinsics, float[] imageDimensions, float[] cameraTransform, long timestamp) {
        int i = Math.max(image.getWidth(), image.getHeight());
        // The downscale factor is ceil(max side / 800). For example, 1920x1080 gives 3 and a
        // 640x360 frame. The minimum of 1 covers an empty image.
        int outputWidth = (i + 800 - 1) / 800;
        int i2 = outputWidth;
        int downscale = i2 < 1 ? 1 : i2;
        int width = image.getWidth() / downscale;
        int height = image.getHeight() / downscale;
        byte[] pixels = new byte[width * height];
        Image.Plane lumaPlane = image.getPlanes()[0];
        // duplicate() lets positioning here leave the plane's own buffer position unchanged.
        ByteBuffer lumaBuffer = lumaPlane.getBuffer().duplicate();
        int baseOffset = lumaBuffer.position();
        // Only the bytes up to the last sampled pixel are read, not a full row stride, so the
        // final row stays within the buffer. For example, width 640, downscale 3 and pixel stride
        // 1 give 1918.
        int requiredRowLength = ((width - 1) * downscale) * lumaPlane.getPixelStride() + 1;
        byte[] rowBuffer = new byte[requiredRowLength];
        for (int row = 0; row < height; row++) {
            lumaBuffer.position(baseOffset + row * lumaPlane.getRowStride() * downscale);
            lumaBuffer.get(rowBuffer);
            // The row is copied directly only when sampled pixels are contiguous. Otherwise every
            // downscale-th pixel is picked.
            if (downscale == 1 && lumaPlane.getPixelStride() == 1) {
                System.arraycopy(rowBuffer, 0, pixels, row * width, requiredRowLength);
            } else {
                for (int col = 0; col < width; col++) {
                    pixels[row * width + col] = rowBuffer[col * downscale * lumaPlane.getPixelStride()];
                }
            }
        }
        // Focal length and principal point are divided by the same factor as the image size.
        float[] intrinsicsOut = new float[]{
                intrinsics[0] / (float) downscale,
                intrinsics[1] / (float) downscale,
                imageDimensions[0] / (float) downscale,
                imageDimensions[1] / (float) downscale
        };
        return new SceneImage(width, height, pixels, intrinsicsOut, cameraTransform, timestamp);
    }

    /**
     * Does nothing unless sessionSource allows it and the session is open.
     */
    public void restartSession() {
        if ((Boolean) this.sessionSource.invoke() && !this.closed) {
            this.proActive = true;
            resetTracking();
            // The generation is read after resetTracking has incremented it, so the search task
            // belongs to the new generation.
            int generation = this.generationCounter.get();
            this.pendingResult.set(null);
            this.scanning = false;
            this.saved = false;
            this.holdStartTime = 0L;
            this.searchStartTime = 0L;
            this.anchorTimestamp = 0L;
            this.matchedGeneration = -1;
            this.pendingFeedback.set(null);
            this.lastHint = null;
            this.executor.execute(new SearchTask(this, generation, 0));
        }
    }
}
