package app.ar3

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A preview tap on a renderer without a spatial index: the index is built off the main thread,
 * then PrepareTask installs it on the GL thread and picks at ([x], [y]) if the tap is still current.
 */
object SelectionRunner {
    @JvmStatic
    fun start(
        toolbar: PreviewToolbar,
        points: List<*>,
        renderer: ModelRenderer,
        version: Int,
        timestamp: Long,
        x: Float,
        y: Float,
    ): Job =
        toolbar.activity.lifecycleScope.launch {
            // Not cancellable, so a finished index is always either handed over or closed.
            var built: ElementSpatialIndex? = null
            try {
                withContext(Dispatchers.Default + NonCancellable) { built = ElementSpatialIndex(points) }
            } catch (e: CancellationException) {
                built?.close()
                throw e
            }
            val index = built!!
            if (!isActive) {
                index.close()
                return@launch
            }
            toolbar.surface.queueEvent(PrepareTask(renderer, points, index, x, y, toolbar, version, timestamp))
        }
}
