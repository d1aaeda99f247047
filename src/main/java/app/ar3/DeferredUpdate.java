/*
 * Applies a renderer change later, but only if the same renderer is still active and its selection
 * still equals the snapshot taken when the update was created. Kind 0 adjusts transparency for
 * PlacementPopup. Any other kind updates the section cut for SectionCutPopup. The guard drops
 * updates that were queued before the active renderer or the selection changed.
 */
package app.ar3;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredUpdate implements Function0 {
    public final int kind;
    public final boolean fromUser;
    public final ModelRenderer owner;
    public final Set expected;
    public final Object renderer;
    public final float zoom;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                PlacementPopup placementPopup = (PlacementPopup) this.renderer;
                ModelRenderer modelRenderer = this.owner;
                Set<String> set = this.expected;
                boolean z = this.fromUser;
                float f = this.zoom;
                // Renderer identity is checked with ==, while the selection is compared by set
                // equality against the expected snapshot.
                if (placementPopup.panel.activity.modelRenderer == modelRenderer && Intrinsics.areEqual(modelRenderer.selection, set)) {
                    // With the flag false, the default alpha is set, all per-element alpha
                    // overrides are cleared and the renderer is marked dirty. With the flag true,
                    // only the isolated alpha is set.
                    if (!z) {
                        modelRenderer.setDefaultAlpha(f);
                        modelRenderer.alphaOverrides = kotlin.collections.MapsKt.emptyMap();
                        modelRenderer.dirty = true;
                    } else {
                        modelRenderer.setIsolatedAlpha(f);
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                SectionCutPopup sectionCutPopup = (SectionCutPopup) this.renderer;
                ModelRenderer modelRenderer2 = this.owner;
                Set<String> set2 = this.expected;
                boolean z2 = this.fromUser;
                float f2 = this.zoom;
                if (sectionCutPopup.sectionState.activity.modelRenderer == modelRenderer2 && Intrinsics.areEqual(modelRenderer2.selection, set2)) {
                    // The flag is stored first because both scope expressions below read
                    // initialized.
                    modelRenderer2.initialized = z2;
                    float f3 = modelRenderer2.sectionSettings.distance;
                    Set set3 = modelRenderer2.selection;
                    // First reapplies the existing distance with the new scope. The scope is null
                    // when the flag is false or the selection is empty, rather than an empty set.
                    modelRenderer2.setSectionSettings(f3, (!modelRenderer2.initialized || set3.isEmpty()) ? null : set3);
                    modelRenderer2.dirty = true;
                    Set set4 = modelRenderer2.selection;
                    // The second call then applies the new distance f2 under the same scope rule.
                    modelRenderer2.setSectionSettings(f2, (!modelRenderer2.initialized || set4.isEmpty()) ? null : set4);
                }
                return kotlin.Unit.INSTANCE;
        }
    }

    public DeferredUpdate(Object obj, ModelRenderer modelRenderer, Set set, boolean z, float f, int i) {
        this.kind = i;
        this.renderer = obj;
        this.owner = modelRenderer;
        this.expected = set;
        this.fromUser = z;
        this.zoom = f;
    }
}
