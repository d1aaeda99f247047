/*
 * Runnable, chosen by kind, that finishes UI work after a background computation. Kind 0 hops once
 * more, posting a PreviewUpdater to the GL surface's next animation frame with the same activity,
 * generation, bitmap and renderer. Other kinds merge AR callouts by element category, but only
 * while the controller still shows the same model, selection and generation. Each category's
 * overlapping labels are collapsed into one callout at a chosen label's position, keeping its drag
 * state, and then the controller's last selected id and refresh are updated.
 */
package app.viewer;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.example.bim_inspector.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.ar2.ArTools;
import app.ar3.ArCalloutController;
import app.ar3.DragState;
import app.ar3.ElementCategory;
import app.ar3.ModelRenderer;
import app.ar3.SceneLabel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class ViewerTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object owner;
    public final Object data;
    public final Object extra;
    public final int generation;

    public ViewerTask(int generation, ArCalloutController target, ModelRenderer owner, Set data, ArrayList extra) {
        this.kind = 1;
        this.generation = generation;
        this.target = target;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
    }

    public ViewerTask(GLSurfaceView target, MainActivity owner, int generation, Bitmap data, PreviewRenderer extra) {
        this.kind = 0;
        this.target = target;
        this.owner = owner;
        this.generation = generation;
        this.data = data;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object data = this.data;
        Object owner = this.owner;
        Object target = this.target;
        Object extra = this.extra;
        switch (kind) {
            case 0:
                GLSurfaceView gLSurfaceView = (GLSurfaceView) target;
                MainActivity mainActivity = (MainActivity) owner;
                Bitmap bitmap = (Bitmap) data;
                PreviewRenderer previewRenderer = (PreviewRenderer) extra;
                // postOnAnimation defers the update to the next animation frame on the UI thread;
                // the generation check happens later, in PreviewUpdater.
                gLSurfaceView.postOnAnimation(new PreviewUpdater(mainActivity, this.generation, bitmap, previewRenderer));
                return;
            default:
                ArCalloutController arCalloutController = (ArCalloutController) target;
                ModelRenderer modelRenderer = (ModelRenderer) owner;
                Set expectedIds = (Set) data;
                ArrayList categories = (ArrayList) extra;
                int currentGeneration = arCalloutController.generation;
                // calloutIds is the controller's live set. It is compared with the set captured
                // when this task was built, and it is also added to below.
                Set visibleIds = arCalloutController.calloutIds;
                Map calloutViews = arCalloutController.calloutViews;
                // Only apply the result if the controller still shows the same model and selection
                if (this.generation != currentGeneration || arCalloutController.calloutModel != modelRenderer || arCalloutController.viewProvider.invoke() != modelRenderer || !Intrinsics.areEqual(visibleIds, expectedIds) || !((Boolean) arCalloutController.parentProvider.invoke()).booleanValue()) {
                    return;
                }
                Iterator categoryIterator = categories.iterator();
                while (categoryIterator.hasNext()) {
                    ElementCategory elementCategory = (ElementCategory) categoryIterator.next();
                    Iterable values = calloutViews.values();
                    Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
                    // Labels that share at least one member with this category
                    ArrayList matches = new ArrayList();
                    for (Object value : values) {
                        SceneLabel sceneLabel = (SceneLabel) value;
                        Set<Integer> labelMembers = sceneLabel.members;
                        Set<Integer> categoryMembers = elementCategory.members;
                        // A label with no members can never match and is skipped.
                        if (!labelMembers.isEmpty()) {
                            Iterator<Integer> memberIterator = labelMembers.iterator();
                            while (true) {
                                if (!memberIterator.hasNext()) {
                                    break;
                                } else if (categoryMembers.contains(Integer.valueOf(memberIterator.next().intValue()))) {
                                    matches.add(value);
                                    break;
                                }
                            }
                        }
                    }
                    Iterator matchIterator = matches.iterator();
                    Object selected;
                    while (true) {
                        if (!matchIterator.hasNext()) {
                            selected = null;
                            break;
                        }
                        selected = matchIterator.next();
                        SceneLabel candidate = (SceneLabel) selected;
                        int labelIndex = candidate.index;
                        Integer lastSelected = arCalloutController.lastSelectedId;
                        // The label whose index equals the last selected id is preferred. With
                        // matches at indices 4 and 7 and lastSelectedId 7, index 7 is chosen; with
                        // lastSelectedId null, the first match, index 4, is used.
                        if (lastSelected != null && labelIndex == lastSelected.intValue()) {
                            break;
                        }
                    }
                    SceneLabel chosen = (SceneLabel) selected;
                    if (chosen == null) {
                        chosen = (SceneLabel) CollectionsKt.firstOrNull(matches);
                    }
                    // Nothing changes when the only matching label already has this category's
                    // title and exact member set. Otherwise, for example with labels 4 {1,2} and 7
                    // {3} and a category {1,2,3}, both labels are removed and one callout is added
                    // for all three members.
                    if (chosen != null && (matches.size() != 1 || !Intrinsics.areEqual(chosen.category, elementCategory.title) || !chosen.members.equals(elementCategory.members))) {
                        // The drag state is read before removeCallout runs, so it can be given to
                        // the label that addCallout creates at the same index.
                        DragState dragState = (DragState) chosen.dragHolder.target;
                        Iterator clearIterator = matches.iterator();
                        while (clearIterator.hasNext()) {
                            arCalloutController.removeCallout(((SceneLabel) clearIterator.next()).index);
                        }
                        // The category's members are recorded as shown, so the controller's id set
                        // covers the new callout.
                        visibleIds.addAll(elementCategory.members);
                        arCalloutController.addCallout(modelRenderer, chosen.index, chosen.point, elementCategory.members, elementCategory.title);
                        // The label is fetched again by the chosen index to receive the saved drag
                        // state; if nothing is stored under that index, the state is not restored.
                        SceneLabel current = (SceneLabel) calloutViews.get(chosen.index);
                        if (current != null) {
                            ArTools arTools = current.dragHolder;
                            Intrinsics.checkNotNullParameter(dragState, "value");
                            arTools.target = dragState;
                        }
                    }
                }
                Set keys = calloutViews.keySet();
                Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                // lastSelectedId becomes the last key in calloutViews' iteration order, or null
                // when no callouts remain, and then a refresh is scheduled.
                arCalloutController.lastSelectedId = (Integer) CollectionsKt.lastOrNull(keys);
                arCalloutController.scheduleRefresh();
                return;
        }
    }
}
