package scene;

import android.media.Image;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.Anchor;

import app.ar.BimModelStore;
import app.ar.TaggedHolder;
import content.ReferenceStore;
import app.ar3.ActivityValueProvider;
import app.ar3.ArPlacementCallback;
import kotlin.jvm.functions.Function2;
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
    public final Function2 cameraSource;
    public final Function2 sensorSource;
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
    public SectionIndex sectionIndex;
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
    /**
     * State of the place capture that the AR screen drives (ARPlacementTask codes 5, 8 and 9,
     * ArTaskRunnable code 8). enabledProvider is sessionSource: whether PRO access holds.
     * released is set by release(); ready once the initial SceneTask has loaded the stored scene.
     * restartPending and fullRestart are taken by the AR screen's next frame (ArPlacementTask2 kind 0).
     */
    public final ActivityValueProvider enabledProvider;
    public volatile boolean running;
    public volatile boolean released;
    public volatile boolean ready;
    public volatile boolean restartPending;
    public volatile boolean fullRestart;

    public LocalArSession(ARPlacementActivity activity, String sceneId, boolean proActive, ArPlacementCallback frameSource, Function2 cameraSource, Function2 sensorSource, ActivityValueProvider sessionSource) {
        this.sceneId = sceneId;
        this.frameSource = frameSource;
        this.cameraSource = cameraSource;
        this.sensorSource = sensorSource;
        this.sessionSource = sessionSource;
        this.enabledProvider = sessionSource;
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
    public static SceneImage buildFrame(Image image, float[] focalLength, float[] principalPoint, float[] cameraTransform, long timestamp) {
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
                focalLength[0] / (float) downscale,
                focalLength[1] / (float) downscale,
                principalPoint[0] / (float) downscale,
                principalPoint[1] / (float) downscale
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
    /** A session without PRO access only keeps its stored scene; it neither searches nor captures. */
    public boolean isPassive() {
        return !this.proActive;
    }

    /** Drops the tracking state of the current generation (see resetTracking). */
    public void resetState() {
        resetTracking();
    }

    /** Ends a running capture; pending restart requests are dropped with it. */
    public void finalizeSession() {
        this.running = false;
        this.restartPending = false;
        this.fullRestart = false;
    }

    /**
     * Starts recording the place around placement. From the next frame on, SceneProcessor feeds
     * the feature tracker (its capture branch) instead of searching saved sections. placement is
     * ArPlacementCallback kind 9 taken with the identity, so that its anchorInArea is the anchor's
     * pose in ARCore world space, where the tracker triangulates its landmarks. Returns false,
     * and records nothing, without PRO access or once the session is closed.
     */
    public boolean beginCapture(ScenePlacement placement) {
        if (placement == null || this.closed || this.released || !checkProAccess()) {
            return false;
        }
        // A new generation: frames of the search still in flight are dropped, and SceneTask(2)
        // empties the feature tracker before the first captured frame arrives.
        resetTracking();
        this.fallbackPlacement = placement;
        this.tracking = false;
        this.saved = false;
        this.pendingResult.set(null);
        this.scanning = true;
        this.running = true;
        return true;
    }

    /**
     * Ends the capture begun by beginCapture and writes the place on the executor, after the
     * frames already queued. The scene map holds the tracked landmarks (world space) and, as its
     * model matrix, the anchor's pose in that space; the placement goes in as a snapshot relative
     * to the anchor (SupportUtils.createSnapshot). BimModelStore.listSavedModels combines the two
     * again (SupportUtils.applySnapshot), which puts the model back in map space. The write is
     * abandoned when the session is closed, loses PRO access or resets meanwhile (ValidityCheck
     * kind 1). onDone, if given, hears on the executor thread null after a save or the message to
     * show.
     */
    public void saveCapturedScene(kotlin.jvm.functions.Function1 onDone) {
        final int generation = this.generationCounter.get();
        this.scanning = false;
        this.running = false;
        this.executor.execute(() -> {
            String message;
            try {
                PlaneTracker tracker = this.searchCache;
                ScenePlacement placement = this.fallbackPlacement;
                if (tracker == null || placement == null || this.tracking) {
                    message = "Место не записано: съёмка места не начата.";
                } else {
                    long now = System.currentTimeMillis();
                    // The markers travel in the snapshot; applySnapshot replaces the map's own.
                    LocalSceneMap map = new LocalSceneMap(now, placement.anchorInArea.clone(),
                            new java.util.ArrayList(tracker.landmarks), new java.util.ArrayList(),
                            placement.calibrated, placement.heightReliable);
                    if (!map.isUsable()) {
                        message = "Недостаточно деталей для сохранения места. Снимите участок ещё раз, плавно смещая устройство.";
                    } else if (this.routeStore.saveScene(this.sceneId, map, app.ar.SupportUtils.createSnapshot(placement, now),
                            new app.viewer.ValidityCheck(generation, 1, this))) {
                        this.saved = true;
                        message = null;
                    } else {
                        message = "Сохранение места прервано.";
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("LocalARSession", "Saving the place failed", e);
                // BimModelStore's cap on saved places explains itself to the user; any other
                // failure gets the general message.
                String reason = e.getMessage();
                message = e instanceof IllegalStateException && reason != null && reason.startsWith("Достигнут")
                        ? reason
                        : "Не удалось сохранить место. Текущее размещение продолжает работать.";
            }
            if (onDone != null) {
                onDone.invoke(message);
            }
        });
    }

    /**
     * Closes the session for good: no further frames are processed, queued work is dropped and the
     * scene anchor is detached.
     */
    public void release() {
        this.closed = true;
        this.released = true;
        this.running = false;
        this.scanning = false;
        this.tracking = false;
        this.generationCounter.incrementAndGet();
        this.executor.shutdown();
        com.google.ar.core.Anchor currentAnchor = this.anchor;
        if (currentAnchor != null) currentAnchor.detach();
        this.anchor = null;
    }

    /**
     * ORB index over the saved sections of the scene. For the descriptors of one camera frame it
     * returns the sections worth a pose estimate, those sharing the most descriptors first.
     */
    public static final class SectionIndex {
        /** ORB descriptors are 32 bytes; two closer than this many bits count as the same feature. */
        private static final int DESCRIPTOR_BYTES = 32;
        private static final int MAX_DISTANCE = 64;
        /** At most this many frame descriptors are compared, spread evenly over the frame. */
        private static final int MAX_SAMPLES = 200;
        /** At most this many sections are returned per frame. */
        private static final int MAX_CANDIDATES = 3;

        public final java.util.List<SceneSection> sections;

        public SectionIndex(java.util.List<SceneSection> sections) {
            this.sections = new java.util.ArrayList<>(sections);
        }

        public java.util.List<SceneSection> buildItems(byte[] descriptors) {
            int count = descriptors == null ? 0 : descriptors.length / DESCRIPTOR_BYTES;
            if (count == 0 || this.sections.isEmpty()) {
                return java.util.Collections.emptyList();
            }
            int step = Math.max(1, count / MAX_SAMPLES);
            final java.util.Map<SceneSection, Integer> votes = new java.util.HashMap<>();
            for (SceneSection section : this.sections) {
                int matched = 0;
                java.util.List landmarks = section.map != null ? section.map.landmarks : null;
                if (landmarks != null && !landmarks.isEmpty()) {
                    for (int i = 0; i < count; i += step) {
                        if (hasMatch(descriptors, i * DESCRIPTOR_BYTES, landmarks)) {
                            matched++;
                        }
                    }
                }
                votes.put(section, matched);
            }
            java.util.ArrayList<SceneSection> ranked = new java.util.ArrayList<>(this.sections);
            // Stable sort: sections with equal votes keep their saved order.
            java.util.Collections.sort(ranked, (a, b) -> Integer.compare(votes.get(b), votes.get(a)));
            return ranked.size() > MAX_CANDIDATES ? new java.util.ArrayList<>(ranked.subList(0, MAX_CANDIDATES)) : ranked;
        }

        private static boolean hasMatch(byte[] descriptors, int offset, java.util.List landmarks) {
            for (Object item : landmarks) {
                byte[] other = ((SceneLandmark) item).descriptor;
                if (other == null || other.length < DESCRIPTOR_BYTES) {
                    continue;
                }
                int distance = 0;
                for (int k = 0; k < DESCRIPTOR_BYTES && distance <= MAX_DISTANCE; k++) {
                    distance += Integer.bitCount((descriptors[offset + k] ^ other[k]) & 0xFF);
                }
                if (distance <= MAX_DISTANCE) {
                    return true;
                }
            }
            return false;
        }
    }
}
