/*
 * Processes one ARCore camera image on the session's executor. It either searches the saved
 * sections for the current view or feeds the feature tracker while a place is being captured. The
 * image is first shrunk to a grayscale SceneImage and closed. The frame is then used only if the
 * session is still open and its generation counter still matches the one this task was created
 * with, so work queued before a reset is dropped. Results reach the session through pendingResult
 * and pendingFeedback, and session.processing is cleared on every exit.
 */
package scene;

import android.media.Image;
import android.os.SystemClock;
import android.util.Log;

import app.util.AppHelpers;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class SceneProcessor implements Runnable {
    public final Image image;
    public final LocalArSession session;
    public final int generation;
    public final boolean tracking;
    public final ScenePlacement fallbackPlacement;
    public final float[] focalLength;
    public final float[] principalPoint;
    public final float[] pose;
    public final long timestamp;

    public SceneProcessor(Image image, LocalArSession session, int generation, boolean tracking, ScenePlacement fallbackPlacement, float[] focalLength, float[] principalPoint, float[] pose, long timestamp) {
        this.image = image;
        this.session = session;
        this.generation = generation;
        this.tracking = tracking;
        this.fallbackPlacement = fallbackPlacement;
        this.focalLength = focalLength;
        this.principalPoint = principalPoint;
        this.pose = pose;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        PlacementMode hint = PlacementMode.LOOK_AROUND;
        SceneImage frame;

        SystemClock.elapsedRealtime();
        try {
            if (image != null) {
                try {
                    frame = LocalArSession.buildFrame(image, focalLength, principalPoint, pose, timestamp);
                } catch (Throwable error) {
                    // closeFinally closes the image on both paths. When buildFrame throws, the
                    // error is attached on close and then rethrown to the outer handlers.
                    AutoCloseableKt.closeFinally(image, error);
                    throw error;
                }
                AutoCloseableKt.closeFinally(image, null);
            } else {
                frame = null;
            }
            
            if (!session.closed && generation == session.generationCounter.get()) {
                PlaneTracker tracker = session.searchCache;
                // The tracker is created lazily and shared through session.searchCache. Capture
                // frames therefore accumulate landmarks in the same instance that
                // saveCapturedScene later reads.
                if (tracker == null) {
                    tracker = new PlaneTracker();
                    session.searchCache = tracker;
                }
                
                // Search branch: the frame is matched against at most three candidate sections
                // ranked by SectionIndex. Without a sectionIndex or descriptors the candidate list
                // is empty, and nothing is posted.
                if (tracking && frame != null) {
                    SceneFeatures features = tracker.extractFeatures(frame);
                    session.matcher.evictStaleEntries(frame.time);
                    LocalArSession.SectionIndex sectionIndex = session.sectionIndex;
                    List<SceneSection> candidates = sectionIndex != null ? sectionIndex.buildItems(features.descriptors) : null;
                    if (candidates == null) {
                        candidates = CollectionsKt.emptyList();
                    }
                    int featureCount = features.pixels.length;
                    List<SceneSection> localSections = candidates;
                    List<Integer> sectionIndices = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(localSections, 10));
                    for (SceneSection section : localSections) {
                        sectionIndices.add(section.index);
                    }
                    sectionIndices.toString();
                    float[] cameraTranslation = ArraysKt.copyOfRange(frame.camera, 12, 15);
                    String translationStr = ArraysKt.joinToString(cameraTranslation, ", ", "", "", -1, "...", null);
                    PlacementMode bestPlacement = hint;
                    for (SceneSection section : localSections) {
                        LocalSceneMap map = section.map;
                        // A prior pose for this section, looked up by referenceId at the frame
                        // time, seeds the estimate. If the seeded estimate fails, one retry runs
                        // without it.
                        float[] prior = session.estimator.lookup(frame.time, section.referenceId);
                        float[] cameraFromArCore = tracker.estimatePose(features, map, prior, false);
                        if (cameraFromArCore == null && prior != null) {
                            cameraFromArCore = tracker.estimatePose(features, map, null, false);
                        }
                        StringsKt.take(section.referenceId, 8);
                        if (cameraFromArCore == null) continue;

                        // A successful pose becomes the prior for the next frame of the same
                        // section.
                        session.estimator.put(section.referenceId, cameraFromArCore, frame.time);

                        // For sections built with the three-argument SceneSection constructor, the
                        // reference matrix is the identity, so the product equals the estimated
                        // pose.
                        float[] bimModelToArCore = AppHelpers.multiplyMatrices(cameraFromArCore, section.referenceMatrix);
                        boolean confident = session.matcher.updatePose(section.referenceId, bimModelToArCore, frame.camera, frame.time, tracker.sampleCount);
                        // bestPlacement takes the matcher's hint while it is still LOOK_AROUND or
                        // UNSTABLE, and takes CONFIRMING at any time. For example, sections
                        // reporting UNSTABLE and then CONFIRMING leave CONFIRMING.
                        if (bestPlacement == hint || bestPlacement == PlacementMode.UNSTABLE
                                || (PlacementMode) session.matcher.tertiary == PlacementMode.CONFIRMING) {
                            bestPlacement = (PlacementMode) session.matcher.tertiary;
                        }
                        Object placementMode = session.matcher.secondary;
                        if (!confident) continue;
                        // The first confident section wins and ends the loop. Mask 16 drops the
                        // message, so the result carries generation, map, pose and time.
                        session.pendingResult.set(new SceneResult(generation, section.map, cameraFromArCore, frame.time, null, 16));
                        break;
                    }

                    if (bestPlacement != hint) {
                        session.pendingFeedback.set(new SearchFeedback(generation, frame.time, bestPlacement));
                    }
                    SystemClock.elapsedRealtime();
                } else if (fallbackPlacement != null) {
                    if (frame != null) {
                        SceneFeatures fallbackFeatures = tracker.extractFeatures(frame);
                        tracker.registerFrame(fallbackFeatures);
                    }
                    session.fallbackPlacement = fallbackPlacement;
                    
                    if (frame != null) {
                        tracker.landmarks.size();
                        SystemClock.elapsedRealtime();
                        float[] translation = ArraysKt.copyOfRange(frame.camera, 12, 15);
                        String transStr = ArraysKt.joinToString(translation, ", ", "", "", -1, "...", null);
                    }
                }
            }
        } catch (Exception error) {
            Log.w("LocalARSession", "Local scene processing failed", error);
            if (generation == session.generationCounter.get() && !session.closed) {
                // When a capture frame fails, saved is set and stable and pending are cleared.
                // Mask 14 blanks map, pose and timestamp, leaving only the generation and the
                // error text.
                if (!tracking) {
                    session.saved = true;
                    session.stable = false;
                    session.pending = false;
                }
                AtomicReference<SceneResult> atomicReference = session.pendingResult;
                int g = generation;
                String errorMsg = tracking ? 
                    "Не удалось восстановить карту места. Начните новую сессию." :
                    "Не удалось сохранить место. Текущее размещение продолжает работать.";
                atomicReference.set(new SceneResult(g, null, null, 0L, errorMsg, 14));
            }
        } catch (UnsatisfiedLinkError error) {
            if (generation == session.generationCounter.get() && !session.closed) {
                if (!tracking) {
                    session.saved = true;
                    session.stable = false;
                    session.pending = false;
                }
                session.pendingResult.set(new SceneResult(generation, null, null, 0L,
                        "Распознавание места недоступно на этом устройстве. Начните новую сессию.", 14));
            }
        } finally {
            session.processing.set(false);
        }
    }
}
