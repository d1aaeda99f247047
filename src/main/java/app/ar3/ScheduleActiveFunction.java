/*
 * Zero-argument function that answers whether its request is still the current one for its
 * ModelLoader by calling ModelLoader.isCurrent on each call; the name and signature given to the
 * superclass only describe the reference.
 */
package app.ar3;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduleActiveFunction extends FunctionReferenceImpl implements Function0 {
    public final ModelLoader cache;
    public final PlacementRequest request;

    public ScheduleActiveFunction(ModelLoader cache, PlacementRequest request) {
        super(0, Intrinsics.Kotlin.class, "active", "schedule$lambda$1$active(Lcom/example/bim_inspector/ui/PlanSectionCache;Lcom/example/bim_inspector/ui/PlanSectionCache$Request;)Z", 0);
        this.cache = cache;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        return ModelLoader.isCurrent(this.cache, this.request);
    }
}
