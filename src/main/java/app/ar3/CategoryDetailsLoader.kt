/*
 * Loads a category's layers, materials and per-group quantities off the main thread and fills a
 * callout panel with them. load runs SaveSceneWork, then checks that the callout still shows this
 * renderer and panel before touching any view. It then stores the quantities in the controller,
 * replaces the loading placeholder with captions and writes a summed quantity into the summary
 * view.
 */
package app.ar3

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CategoryDetailsLoader(
    private val calloutController: ArCalloutController,
    private val renderer: ModelRenderer,
    private val categoryId: Int,
    private val categoryContainer: LinearLayout,
    private val detailsLayout: LinearLayout,
    private val allItems: Set<Quantity>,
    private val summaryView: TextView,
    private val sourceList: ArrayList<Any?>,
    private val sourceMap: Map<*, *>
) {
    suspend fun load() {
        // Scene work runs on the Default dispatcher; view updates below run after it returns.
        // SaveSceneWork variant 0 is a suspend lambda (scope) -> Triple of layer names,
        // materials and the quantity of every group.
        @Suppress("UNCHECKED_CAST")
        val work = SaveSceneWork(sourceList, sourceMap as Map<Any?, Any?>, null) as suspend CoroutineScope.() -> Any?
        @Suppress("UNCHECKED_CAST")
        val result = withContext(Dispatchers.Default, work) as Triple<Collection<String>, Collection<String>, Map<Int, Quantity?>>

        // The callout may have moved to another model or panel while the work ran; in that case
        // the results are dropped and no view is changed.
        if (calloutController.calloutModel !== renderer) return
        val item = calloutController.calloutViews[categoryId] ?: return
        if (item.panel !== categoryContainer) return

        // Quantities are stored in the controller before the empty-quantity return below, so they
        // are cached even when no summary is written.
        calloutController.calloutTexts.putAll(result.third)
        detailsLayout.findViewWithTag<View>("category_details_loading")?.let(detailsLayout::removeView)

        if (result.first.isNotEmpty()) {
            detailsLayout.addView(calloutController.createCaption("Слои: ${result.first.joinToString(", ")}"))
        }
        if (result.second.isNotEmpty()) {
            detailsLayout.addView(calloutController.createCaption("Материалы: ${result.second.joinToString(", ")}").apply {
                setPadding(0, calloutController.dp(4), 0, 0)
            })
        }

        // Null quantities are skipped: {1: 2.0 m³ concrete, 2: 1.5 m³, 3: null} leaves only the
        // 2.0 m³ entry to sum.
        val baseQuantities = result.third.values.filterNotNull()
        // Prefer concrete quantities; fall back to all of them when none is concrete.
        val structuralQuantities = baseQuantities.filter { it.concrete }.ifEmpty { baseQuantities }
        if (structuralQuantities.isEmpty()) return

        // The approximate flag comes from the summed quantities only, while the concrete flag
        // looks at every non-null quantity.
        val totalQuantity = Quantity(
            /* cubicMetres = */ structuralQuantities.sumOf { it.cubicMetres },
            /* approximate = */ structuralQuantities.any { it.approximate },
            /* concrete = */ baseQuantities.any { it.concrete }
        )
        ArCalloutController.bindCaption(summaryView, totalQuantity)

        // With 1 summed quantity and 3 items, the summary gets " (для 1 из 3)".
        if (structuralQuantities.size < allItems.size) {
            summaryView.append(" (для ${structuralQuantities.size} из ${allItems.size})")
        }
    }
}
