/*
 * A Function1 callback whose behaviour is chosen by handlerId, and which returns Unit in every
 * branch. Id 0 takes a Function0 and queues it on the preview GLSurfaceView's render thread. Any
 * other id takes a ModelEntry and loads it: an entry with an asset goes through
 * MainActivity.loadModelFromUri, and one without starts the demo-model build (MainActivityTask id
 * 5) on a new background thread.
 */
package app.viewer;

import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;

import app.ar3.ModelEntry;
import com.example.bim_inspector.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class MainActionHandler implements Function1 {
    public final int handlerId;
    public final MainActivity activity;

    public MainActionHandler(MainActivity activity, int handlerId) {
        this.handlerId = handlerId;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.handlerId) {
            case 0:
                Function0 action = (Function0) obj;
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(action, "action");
                GLSurfaceView previewSurface = mainActivity.modelPreviewGL;
                if (previewSurface == null) {
                    // throwUninitializedPropertyAccessException throws, so the null assignment
                    // after it never runs. The same pattern recurs wherever a lateinit view of the
                    // activity is read.
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    previewSurface = null;
                }
                previewSurface.queueEvent(new ActivityRunnable(0, action));
                break;
            default:
                ModelEntry modelEntry = (ModelEntry) obj;
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(modelEntry, "model");
                String asset = modelEntry.asset;
                if (asset == null) {
                    // The loading flag blocks a second demo build while one is running;
                    // MainActivityTask's default branch clears it again. Until then a repeated
                    // request returns Unit without doing anything.
                    if (!mainActivity2.loading) {
                        mainActivity2.loading = true;
                        mainActivity2.setLoading(false);
                        View button = mainActivity2.btnLoadDemo;
                        if (button == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                            button = null;
                        }
                        button.setEnabled(false);
                        new Thread(new MainActivityTask(mainActivity2, 5)).start();
                        break;
                    } else {
                        return Unit.INSTANCE;
                    }
                } else {
                    // The asset name is resolved under the APK assets root by prefixing the
                    // android_asset file URI, and the display name passed on is the entry title
                    // with .glb appended.
                    Uri uri = Uri.parse("file:///android_asset/".concat(asset));
                    Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                    MainActivity.loadModelFromUri(mainActivity2, uri, modelEntry.title.concat(".glb"), modelEntry.asset, null, 56);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
