package app.ar3;

import kotlin.jvm.functions.Function0;

/**
 * Answers whether request is still the cache's current request, so scheduled work can check this
 * before going on.
 */
public final class ScheduleActiveFunction extends e6.h_2 implements Function0 {
    public final ModelLoader cache;
    public final PlacementRequest request;

    public ScheduleActiveFunction(ModelLoader cache, PlacementRequest request) {
        super(0, 0, e6.i.class, "active", "schedule$lambda$1$active(Lcom/example/bim_inspector/ui/PlanSectionCache;Lcom/example/bim_inspector/ui/PlanSectionCache$Request;)Z");
        this.cache = cache;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        return ModelLoader.isCurrent(this.cache, this.request);
    }
}
