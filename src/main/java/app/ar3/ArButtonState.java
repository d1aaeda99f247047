/*
 * Lets one class act as several no-argument callbacks on an ARPlacementActivity. The kind fixed at
 * construction decides what invoke() does: it either reads activity state and returns it, or
 * performs an action and returns Unit. Both fields are final, so an instance runs the same branch
 * on every call.
 */
package app.ar3;

import android.widget.ImageButton;
import android.widget.ImageView;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARPlacementActivity;

/**
 * Small callback object; kind selects which activity query or action invoke() performs.
 */
public final class ArButtonState implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ARPlacementActivity activity;

    public ArButtonState(ARPlacementActivity aRPlacementActivity, int kind) {
        this.kind = kind;
        this.activity = aRPlacementActivity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                ARPlacementActivity aRPlacementActivity = this.activity;
                // True only when all seven conditions hold at once: target found, model not
                // hidden, mode is PLACEMENT, plane mode off, no cloud activity, element store
                // inactive and render loop ready. Any single failing check gives false.
                return Boolean.valueOf(!(!aRPlacementActivity.targetFound || aRPlacementActivity.modelHidden || aRPlacementActivity.mode != PlacementMode.PLACEMENT || aRPlacementActivity.planeMode || aRPlacementActivity.isCloudActive() || aRPlacementActivity.getElementStore().active || !aRPlacementActivity.renderLoop.ready));
            }
            case 1: {
                ARPlacementActivity aRPlacementActivity = this.activity;
                aRPlacementActivity.getSectionController().dismiss();
                aRPlacementActivity.applySection();
                ImageView view = (ImageButton) aRPlacementActivity.findViewById(R.id.btn_section);
                // A null modelRenderer counts as section distance 0, so the button then gets the
                // inactive tint.
                ModelRenderer modelRenderer = aRPlacementActivity.modelRenderer;
                // Highlight the section button while a section cut is active
                view.setColorFilter((modelRenderer != null ? modelRenderer.sectionSettings.distance : 0.0F) > 0.0F ? -9619751 : -14671063);
                return kotlin.Unit.INSTANCE;
            }
            case 2:
                this.activity.refreshState();
                return kotlin.Unit.INSTANCE;
            case 3:
                return this.activity.screenRotation;
            case 4:
                return this.activity.targetFound;
            case 5: {
                ARPlacementActivity aRPlacementActivity2 = this.activity;
                // True only when no session resume is pending, plane mode is off and the loading
                // view is not VISIBLE (getVisibility() == 0). An invisible loader and a gone
                // loader both count as finished.
                return Boolean.valueOf(!(aRPlacementActivity2.needsSessionResume.get() || aRPlacementActivity2.planeMode || aRPlacementActivity2.findViewById(R.id.ar_loading).getVisibility() == 0));
            }
            case 6:
                // Returns the same value as kind 3.
                return this.activity.screenRotation;
            case 7:
                return this.activity.anchorStore.isTracked(this.activity.modelAnchor);
            case 8:
                this.activity.cancelAdjustment();
                return kotlin.Unit.INSTANCE;
            case 9:
                this.activity.setPlaneMode(false);
                return kotlin.Unit.INSTANCE;
            case 10:
                return this.activity.modelRenderer;
            case 11:
                return this.activity.modelAnchorMatrix();
            // Reached by every kind outside 0 to 11, including negative ones. Each call builds a
            // new SectionCutPopup wired to this activity instead of reusing an earlier one.
            default: {
                ARPlacementActivity aRPlacementActivity3 = this.activity;
                return new SectionCutPopup(aRPlacementActivity3, new ActivityValueProvider(aRPlacementActivity3, 28), new ArPlacementCallback(aRPlacementActivity3, 14));
            }
        }
    }
}
