/*
 * A Kotlin function reference whose mode picks the work. Mode 0 passes a string to the receiving
 * PlanPanel's showCoordinate. Any other mode turns an ARCore anchor into a 4x4 column-major
 * transform that keeps only its yaw and position, caches it per anchor instance in the receiving
 * AnchorTracker, and adds the time spent to that tracker's lastEvictMillis.
 */
package app.ar3;

import android.os.SystemClock;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingState;

import java.util.IdentityHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class AnchorTransformFunction extends FunctionReferenceImpl implements Function1 {
    /**
     * 0 selects the coordinate display; every other value selects the anchor transform.
     */
    public final int mode;

    public AnchorTransformFunction(int i, Object obj, Class cls, String str, String str2, int i2, int i3, int i4) {
        // i3 is an extra flag argument the callers pass (always 0); the reference needs no more.
        super(i, obj, cls, str, str2, i2);
        this.mode = i4;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "p0");
                ((PlanPanel) this.receiver).showCoordinate(str);
                break;
            default:
                Anchor anchor = (Anchor) obj;
                Intrinsics.checkNotNullParameter(anchor, "p0");
                AnchorTracker anchorTracker = (AnchorTracker) this.receiver;
                // This uses containsKey rather than a null test on get because untracked anchors
                // are cached as null and must still count as hits; the IdentityHashMap matches
                // anchors by reference.
                boolean zContainsKey = anchorTracker.poseCache.containsKey(anchor);
                IdentityHashMap identityHashMap = anchorTracker.poseCache;
                if (zContainsKey) {
                    return (float[]) identityHashMap.get(anchor);
                }
                long jElapsedRealtime = SystemClock.elapsedRealtime();
                try {
                    float[] fArr = null;
                    if (anchor.getTrackingState() == TrackingState.TRACKING) {
                        float[] fArr2 = new float[16];
                        anchor.getPose().toMatrix(fArr2, 0);
                        // Keep only the rotation about the vertical axis and the translation.
                        float fAtan2 = (float) Math.atan2(fArr2[8], fArr2[10]);
                        float fCos = (float) Math.cos(fAtan2);
                        float fSin = (float) Math.sin(fAtan2);
                        // Example: an unrotated pose gives m8 = 0 and m10 = 1, so the angle is 0,
                        // the cosine 1 and the sine 0, and the result is the identity rotation
                        // with the pose translation in elements 12 to 14.
                        fArr = new float[]{fCos, 0.0f, -fSin, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, fSin, 0.0f, fCos, 0.0f, fArr2[12], fArr2[13], fArr2[14], 1.0f};
                    }
                    // Null is stored for an anchor that is not tracking, so later calls return
                    // that null without reading the pose again.
                    identityHashMap.put(anchor, fArr);
                    return fArr;
                } finally {
                    // On cache misses only, the elapsedRealtime milliseconds spent here are added
                    // to lastEvictMillis. This also happens when the pose call throws.
                    anchorTracker.lastEvictMillis = (SystemClock.elapsedRealtime() - jElapsedRealtime) + anchorTracker.lastEvictMillis;
                }
        }
        return kotlin.Unit.INSTANCE;
    }
}
