/*
 * Runs one of three background tasks, chosen by kind, as a Kotlin suspend lambda. Kind 0 schedules
 * a licence refresh when a key is stored, kind 1 looks up the current model entry in the model
 * cache, and kind 2 builds plan geometry from the current model. create copies the kind and
 * context into a fresh instance bound to a new continuation, invoke runs that copy, and
 * invokeSuspend holds each body. None of the bodies suspends, so each finishes within one
 * invokeSuspend call. The context must be of the type its kind casts it to.
 */
package app.viewer;

import android.content.ContextWrapper;

import com.example.bim_inspector.InspectorApplication;
import com.example.bim_inspector.RawGlbModel;
import com.example.bim_inspector.ui.ModelPlanActivity;

import java.io.File;
import java.util.List;

import app.ar.BimModelStore;
import app.ar.SupportUtils;
import app.ar3.ModelAxisDialogs;
import app.ar3.PlanGeometry;
import app.license.LicenseManager;
import app.license.LicenseState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.CoroutineScope;

public final class ModelLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the body in create, invoke and invokeSuspend: 0 and 1 have their own cases, and any
     * other value runs the plan load.
     */
    public final int kind;
    public final ContextWrapper context;

    public ModelLoader(ContextWrapper contextWrapper, Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.context = contextWrapper;
    }

    /** Kind 2 (plan load) for a plan screen, as app/content/BackgroundJob.kt loadPlanGeometry builds it. */
    public ModelLoader(ModelPlanActivity activity) {
        this(activity, null, 2);
    }

    /**
     * Runs kind 2 on the calling thread and returns its PlanGeometry. Its body never suspends, so
     * no continuation is needed; callers choose the thread (loadPlanGeometry uses Default).
     */
    public final PlanGeometry load() {
        return (PlanGeometry) invokeSuspend(Unit.INSTANCE);
    }

    @Override // SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                return new ModelLoader((InspectorApplication) this.context, continuation, 0);
            case 1:
                return new ModelLoader((AppCompatActivity) this.context, continuation, 1);
            default:
                return new ModelLoader((ModelPlanActivity) this.context, continuation, 2);
        }
    }

    @Override // Function2
    public final Object invoke(Object obj, Object obj2) {
        // Each call runs a freshly created instance with its own continuation rather than this
        // one.
        ModelLoader modelLoader = (ModelLoader) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                // Kind 0's result is dropped and Unit returned, while the other kinds hand back
                // the body's result.
                modelLoader.invokeSuspend(unit);
                return unit;
            case 1:
                return modelLoader.invokeSuspend(unit);
            default:
                return modelLoader.invokeSuspend(unit);
        }
    }

    @Override // SuspendLambda
    public final Object invokeSuspend(Object obj) {
        int kind = this.kind;
        ContextWrapper contextWrapper = this.context;
        switch (kind) {
            case 0:
                // Rethrows if the coroutine was resumed with a failure result; a Unit argument
                // passes through.
                ResultKt.throwOnFailure(obj);
                InspectorApplication inspectorApplication = (InspectorApplication) contextWrapper;
                if (new LicenseManager(inspectorApplication).hasStoredKey()) {
                    SupportUtils.scheduleLicenseRefresh(inspectorApplication);
                }
                return Unit.INSTANCE;
            case 1:
                ResultKt.throwOnFailure(obj);
                return new ModelCache((AppCompatActivity) contextWrapper).findCurrentModelEntry();
            default:
                ResultKt.throwOnFailure(obj);
                ModelPlanActivity modelPlanActivity = (ModelPlanActivity) contextWrapper;
                // Demo mode is read from the app_prefs preferences and counts as off when the key
                // is unset.
                boolean isDemo = modelPlanActivity.getSharedPreferences("app_prefs", 0).getBoolean("is_demo_model", false);
                BimModelStore bimModelStore = new BimModelStore(modelPlanActivity);
                GlbModelLoader glbModelLoader = new GlbModelLoader(modelPlanActivity);
                File file = new File(modelPlanActivity.getFilesDir(), "bim_models/current_model.glb");
                GlbModel glbModel;
                // Sources are tried in order: the built-in cube in demo mode, then the stored GLB
                // file, then the raw model from BimModelStore converted with -1. When no raw model
                // exists, glbModel stays null.
                if (isDemo) {
                    glbModel = glbModelLoader.createReinforcedCube();
                } else if (file.exists()) {
                    glbModel = glbModelLoader.loadGlbFile(file);
                } else {
                    RawGlbModel rawModel = bimModelStore.loadRawModel();
                    glbModel = rawModel != null ? glbModelLoader.convertModel(rawModel, -1) : null;
                }
                if (glbModel == null) {
                    // When no source produced a model, the caller receives this exception with its
                    // user-facing message.
                    throw new IllegalStateException("Не удалось прочитать модель. Откройте файл на главном экране.");
                }
                List<GlbMesh> elements = glbModel.elements;
                // Free licences are limited in element and triangle count; the demo model is exempt
                if (!isDemo) {
                    LicenseState licenseStatus = new LicenseManager(modelPlanActivity).getLicenseStatus();
                    int size = elements.size();
                    long triangleCount = 0;
                    for (GlbMesh elementData : elements) {
                        // Each mesh contributes its index count divided by three with integer
                        // division, so 3000 indices count 1000 triangles and 3001 indices also
                        // count 1000.
                        triangleCount += elementData.indexCount / 3;
                    }
                    // Without an active licence the limits are 500 elements and 10000 triangles,
                    // both inclusive. For example, 400 meshes totalling 12000 triangles fail and
                    // reach the throw below, while an active licence raises both limits to the
                    // type maxima.
                    if (size >= 0 && size <= (licenseStatus.active ? Integer.MAX_VALUE : 500) && 0 <= triangleCount && triangleCount <= (licenseStatus.active ? Long.MAX_VALUE : 10000)) {
                        PlanGeometry planGeometry = ModelAxisDialogs.prepareMeshData(glbModel);
                        // Computes the lazily derived geometry before handing the result back
                        planGeometry.faceIndex.getValue();
                        return planGeometry;
                    }
                    throw new IllegalStateException("В Free доступны модели до 500 элементов и до 10 000 полигонов (треугольников). Для этой модели нужна профессиональная лицензия.");
                }
                // Demo models skip the licence lookup and go straight to geometry preparation,
                // with the same early evaluation of faceIndex.
                PlanGeometry planGeometry = ModelAxisDialogs.prepareMeshData(glbModel);
                planGeometry.faceIndex.getValue();
                return planGeometry;
        }
    }
}
