/*
 * Adapts MainActivity actions to a two-argument Kotlin callback whose kind, fixed at construction,
 * decides how p1 and p2 are read. Kinds 0 and 1 take a file and display name and open it as a
 * model, kind 2 takes tap coordinates for a hit test in the preview, and every other kind takes a
 * scene key and restore flag and starts ARPlacementActivity. Each path that does not throw returns
 * Unit.INSTANCE.
 */
package app.viewer;

import android.content.Intent;
import android.net.Uri;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.ARPlacementActivity;

import java.io.File;

import app.ar3.ModelRenderer;
import app.ar3.PendingHitTask;
import app.ar3.PreviewToolbar;
import app.ifc.ConversionController;
import app.ifc.ImportUriTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CallbackDispatcher implements Function2{
    public final MainActivity activity;
    public final int kind;

    public CallbackDispatcher(MainActivity mainActivity,int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        MainActivity mainActivity;
        switch (kind){
            case 0: {
                mainActivity = activity;
                Intrinsics.checkNotNullParameter((File) p1, "file");
                Intrinsics.checkNotNullParameter((String) p2, "name");

                Uri uri = Uri.fromFile((File) p1);
                String name = (String) p2;

                // The extension check ignores case, so a name like Model.IFC goes through
                // conversion in sessionHelper while any other name is loaded straight from its
                // file Uri.
                if (StringsKt.endsWith(name, ".ifc", true)) {
                    ConversionController ifcConversion = mainActivity.sessionHelper;
                    // sessionHelper is a lateinit property. Reading it before it is set throws,
                    // and `throw null` is never reached.
                    if (ifcConversion == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                        throw null;
                    }
                    ifcConversion.startConversion(name, new ImportUriTask(uri, name));

                } else {
                    Intrinsics.checkNotNullExpressionValue(uri, "fromFile(...)");

                    // SheetDragListener with selector 0 carries the original file into the load.
                    MainActivity.loadModelFromUri(mainActivity, uri, name, null, new SheetDragListener(0, (File) p1), 20);
                }
                break;
            }
            case 1:{
                Intrinsics.checkNotNullParameter((File) p1, "file");
                Intrinsics.checkNotNullParameter((String) p2, "name");

                mainActivity = activity;

                Uri uri = Uri.fromFile((File) p1);
                Intrinsics.checkNotNullExpressionValue(uri, "fromFile(...)");
                DragCommand callback = new DragCommand(mainActivity,1, (File) p1);

                // The loading flag is raised on the calling thread before the worker starts, so it
                // is already set while ModelLoadTask runs in the background with the file-holding
                // DragCommand as its callback.
                mainActivity.setLoading(true);

                Thread thread = new Thread(
                        new ModelLoadTask(
                                mainActivity,
                                null,
                                uri,
                                (String) p2,
                                callback
                        )
                );
                thread.start();
                break;
            }
            case 2:{
                mainActivity = activity;

                float x = ((Float) p1).floatValue();
                float y = ((Float) p2).floatValue();
                PreviewToolbar previewController = mainActivity.previewController;
                // Nothing happens unless a preview controller exists and is active; the overlay is
                // removed even when no renderer is available.
                if (previewController != null && previewController.active) {
                    previewController.removeOverlay();

                    ModelRenderer r = previewController.renderer();
                    if (r != null) {
                        // Each accepted tap bumps version and passes the new value as frame,
                        // tagging the queued hit task with the request it belongs to; queueEvent
                        // runs it on the GL thread.
                        previewController.version++;
                        int frame = previewController.version;

                        previewController.surface.queueEvent(new PendingHitTask(
                                previewController,
                                r, x, y, frame
                        ));
                    }
                }
                break;
            }
            default:{
                mainActivity = activity;
                String sk = (String) p1;
                boolean rs = ((Boolean) p2).booleanValue();
                // The key and restore flag travel as the extras scene_key and restore_scene.
                mainActivity.startActivity(
                        new Intent(mainActivity, ARPlacementActivity.class).putExtra("scene_key", sk).putExtra("restore_scene", rs)
                );
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
