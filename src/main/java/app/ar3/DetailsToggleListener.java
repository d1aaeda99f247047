/*
 * Click handler for a callout's details toggle: it expands or collapses that callout's details
 * view, collapsing every other callout first when expanding. On the first expansion with a
 * non-null key it gathers element data for the callout's indices and starts a
 * CategoryDetailsLoader coroutine in the activity's lifecycle scope, storing the job in the
 * controller's pendingJobs under this index. It shares lastSelectedId, calloutViews, calloutTexts
 * and pendingJobs with the controller, and loadingFlag is a Ref shared with whoever built the
 * listener.
 */
package app.ar3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DetailsToggleListener implements View.OnClickListener {
    public final ArCalloutController state;
    public final int index;
    public final BottomSheetScrollView detailsView;
    public final LinearLayout row;
    public final TextView toggleButton;
    public final String key;
    public final Ref.BooleanRef loadingFlag;
    public final Set indices;
    public final ModelRenderer viewer;
    public final LinearLayout panel;
    public final TextView title;

    public DetailsToggleListener(ArCalloutController state, int index, BottomSheetScrollView detailsView, LinearLayout row, TextView toggleButton, String key, Ref.BooleanRef loadingFlag, Set indices, ModelRenderer viewer, LinearLayout panel, TextView title) {
        this.state = state;
        this.index = index;
        this.detailsView = detailsView;
        this.row = row;
        this.toggleButton = toggleButton;
        this.key = key;
        this.loadingFlag = loadingFlag;
        this.indices = indices;
        this.viewer = viewer;
        this.panel = panel;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        int index = this.index;
        // Recorded on every click, whether it expands or collapses.
        this.state.lastSelectedId = Integer.valueOf(index);
        BottomSheetScrollView detailsView = this.detailsView;
        // Visibility 0 is View.VISIBLE, so any other state, GONE or INVISIBLE, counts as collapsed
        // and this click expands.
        boolean expanding = detailsView.getVisibility() != 0;
        LinearLayout row = this.row;
        if (expanding) {
            for (Object entry : this.state.calloutViews.values()) {
                Intrinsics.checkNotNullExpressionValue(entry, "next(...)");
                View otherPanel = ((SceneLabel) entry).panel;
                // Panels other than this row get the collapsed look: details hidden (8 is
                // View.GONE), the toggle label reset and the width set from the same dp(168) call
                // used when collapsing below.
                if (otherPanel != row) {
                    View detailsScroll = otherPanel.findViewWithTag("element_details_scroll");
                    if (detailsScroll != null) {
                        detailsScroll.setVisibility(8);
                    }
                    TextView moreButton = (TextView) otherPanel.findViewWithTag("element_more");
                    if (moreButton != null) {
                        moreButton.setText("Подробнее ▾");
                    }
                    ViewGroup.LayoutParams layoutParams = otherPanel.getLayoutParams();
                    layoutParams.width = this.state.dp(168);
                    otherPanel.setLayoutParams(layoutParams);
                }
            }
        }
        if (expanding && this.key != null) {
            Ref.BooleanRef loadingFlag = this.loadingFlag;
            // loadingFlag is set before launching and never cleared here, so collapsing and
            // expanding again does not start a second load for this callout.
            if (!loadingFlag.element) {
                loadingFlag.element = true;
                Set set = this.indices;
                ArrayList elements = new ArrayList(CollectionsKt.collectionSizeOrDefault(set, 10));
                Iterator it = set.iterator();
                ModelRenderer modelRenderer;
                // Builds one (index, viewer.getElementsFor(index)) pair per index in the set on
                // the calling thread; modelRenderer is assigned even when the set is empty, since
                // the loader is given it.
                while (true) {
                    boolean hasNext = it.hasNext();
                    modelRenderer = this.viewer;
                    if (!hasNext) {
                        break;
                    }
                    int elementIndex = ((Number) it.next()).intValue();
                    elements.add(new Pair(Integer.valueOf(elementIndex), modelRenderer.getElementsFor(elementIndex)));
                }
                Map calloutTexts = this.state.calloutTexts;
                Intrinsics.checkNotNullParameter(calloutTexts, "<this>");
                int size = calloutTexts.size();
                Map textsSnapshot;
                // Copies calloutTexts according to its size, so the loader works on a snapshot
                // that later changes to the controller's map do not reach; the LinkedHashMap copy
                // keeps insertion order.
                if (size == 0) {
                    textsSnapshot = MapsKt.emptyMap();
                } else if (size != 1) {
                    textsSnapshot = new LinkedHashMap(calloutTexts);
                } else {
                    textsSnapshot = MapsKt.toSingletonMap(calloutTexts);
                }
                ArCalloutController arCalloutController = this.state;
                CategoryDetailsLoader loader = new CategoryDetailsLoader(arCalloutController, modelRenderer, index, row, this.panel, set, this.title, elements, textsSnapshot);
                // The job runs in the activity's lifecycle scope, which cancels it when the
                // activity is destroyed, and is stored in pendingJobs under this callout's index.
                arCalloutController.pendingJobs.put(index,
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(arCalloutController.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> loader.load((Continuation) continuation)));
            }
        }
        // The clicked callout is toggled last, after the others were collapsed, so it ends at the
        // dp(216) width when expanded and dp(168) when collapsed.
        detailsView.setVisibility(expanding ? 0 : 8);
        String label = expanding ? "Свернуть ▴" : "Подробнее ▾";
        this.toggleButton.setText(label);
        ViewGroup.LayoutParams rowLayoutParams = row.getLayoutParams();
        rowLayoutParams.width = this.state.dp(expanding ? 216 : 168);
        row.setLayoutParams(rowLayoutParams);
    }
}
