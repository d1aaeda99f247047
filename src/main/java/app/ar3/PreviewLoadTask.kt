/*
 * Builds a caption summary from the list on the IO dispatcher, then returns to the caller's
 * context. The summary is cached only if the callout model is unchanged, and bound only if the
 * panel is unchanged.
 */
package app.ar3

import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreviewLoadTask(
    val host: ArCalloutController,
    val token: ModelRenderer,
    val id: Int,
    val layout: LinearLayout,
    val list: ArrayList<Any?>,
    val view: TextView,
) {
    suspend fun load() {
        val z3 = withContext(Dispatchers.IO) {
            AppGroup(list).summary()
        }

        if (host.calloutModel === token) {
            host.calloutTexts[id] = z3
            if (host.calloutViews[id]?.panel === layout) {
                ArCalloutController.bindCaption(view, z3)
            }
        }
    }
}
