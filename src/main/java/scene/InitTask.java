/*
 * Supplies a value chosen by kind through the Kotlin Function0 interface. Only kind 0 does real
 * work: it loads the OpenCV Java native library and reports whether the load succeeded.
 */
package scene;

import com.example.bim_inspector.ui.ARPositionControls;

import org.opencv.core.Core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.ar3.ModelView;

/**
 * Value provider whose result depends on kind. Kind 0 returns a Boolean, 2 returns 0f, and all
 * others return Unit.INSTANCE.
 */
public final class InitTask implements Function0<Object> {
    public final int kind;

    public InitTask(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                // Holds PlaneTracker.LOCK for the whole load, so the load cannot run at the same
                // time as other code synchronised on that lock.
                synchronized (PlaneTracker.LOCK) {
                    try {
                        System.loadLibrary("opencv_java4");
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        // A missing or unloadable library is not rethrown; the caller sees false
                        // instead. The build information is read only after a successful load.
                        return false;
                    }
                    String separator = System.getProperty("line.separator");
                    String[] lines = Core.getBuildInformation().split(separator);
                    for (String line : lines) {
                    }
                    return true;
                }
            case 1:
                return Unit.INSTANCE;
            case 2:
                return Float.valueOf(0.0f);
            case 3:
                int DEFAULT_INDEX = ARPositionControls.DEFAULT_INDEX;
                return Unit.INSTANCE;
            default:
                int ZERO = ModelView.ZERO;
                return Unit.INSTANCE;
        }
    }
}
