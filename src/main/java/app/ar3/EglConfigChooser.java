/*
 * Picks the EGL configuration for a GLSurfaceView in two passes: eglChooseConfig first reports how
 * many configs match the attribute list, then fills an array of that size. The results are
 * filtered again by exact attribute values. Among the survivors, the one with the lowest summed
 * depth and stencil size wins. Each failure point throws IllegalStateException with its own
 * message, so the caller never receives null.
 */
package app.ar3;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import kotlin.collections.ArraysKt;

public final class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Reads one attribute through the caller's one-element scratch array, which each call
     * overwrites. Returns -1 when the query fails, so a failed read never equals a wanted value.
     */
    public static final int getConfigAttrib(EGL10 egl, EGLDisplay eGLDisplay, int[] value, EGLConfig eGLConfig, int attribute) {
        if (egl.eglGetConfigAttrib(eGLDisplay, eGLConfig, attribute, value)) {
            return value[0];
        }
        return -1;
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay eGLDisplay) {
        int[] value = new int[1];
        // OpenGL ES 3 window surface, RGBA8, no depth buffer and no multisampling
        int[] attribList = {12352, 64, 12339, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12338, 0, 12337, 0, 12344};
        int[] numConfigs = new int[1];
        // The first call passes a null array and size 0 only to learn the match count. A false
        // result and a count of 0 both end in the final throw.
        if (egl.eglChooseConfig(eGLDisplay, attribList, null, 0, numConfigs)) {
            int configCount = numConfigs[0];
            if (configCount > 0) {
                EGLConfig[] eGLConfigArr = new EGLConfig[configCount];
                if (!egl.eglChooseConfig(eGLDisplay, attribList, eGLConfigArr, configCount, numConfigs)) {
                    throw new IllegalStateException("Cannot read preview configurations");
                }
                List configList = ArraysKt.filterNotNull(eGLConfigArr);
                ArrayList<EGLConfig> matchingConfigs = new ArrayList<>();
                int size = configList.size();
                for (int index = 0; index < size; index++) {
                    EGLConfig eGLConfig = (EGLConfig) configList.get(index);
                    // Keeps only configs whose first four checked attributes are exactly 8 and
                    // whose fifth is exactly 0. eglChooseConfig treats size attributes as lower
                    // bounds and can return configs with more, so this second check is needed.
                    if (getConfigAttrib(egl, eGLDisplay, value, eGLConfig, 12324) == 8 && getConfigAttrib(egl, eGLDisplay, value, eGLConfig, 12323) == 8
                            && getConfigAttrib(egl, eGLDisplay, value, eGLConfig, 12322) == 8 && getConfigAttrib(egl, eGLDisplay, value, eGLConfig, 12321) == 8
                            && getConfigAttrib(egl, eGLDisplay, value, eGLConfig, 12338) == 0) {
                        matchingConfigs.add(eGLConfig);
                    }
                }
                // Prefer the config with the smallest combined depth and stencil size
                Iterator<EGLConfig> it = matchingConfigs.iterator();
                EGLConfig best;
                if (!it.hasNext()) {
                    best = null;
                } else {
                    best = it.next();
                    if (it.hasNext()) {
                        int bestSize = getConfigAttrib(egl, eGLDisplay, value, best, 12325) + getConfigAttrib(egl, eGLDisplay, value, best, 12326);
                        do {
                            EGLConfig candidate = it.next();
                            int candidateSize = getConfigAttrib(egl, eGLDisplay, value, candidate, 12325) + getConfigAttrib(egl, eGLDisplay, value, candidate, 12326);
                            // The strict comparison keeps the earliest config on ties: for sums
                            // 24, 0, 0 the second config wins. A failed read adds -1 to a sum.
                            if (bestSize > candidateSize) {
                                best = candidate;
                                bestSize = candidateSize;
                            }
                        } while (it.hasNext());
                    }
                }
                if (best == null) {
                    throw new IllegalStateException("No compatible OpenGL ES 3 preview configuration");
                }
                return best;
            }
        }
        throw new IllegalStateException("No RGBA8 preview configuration");
    }
}
