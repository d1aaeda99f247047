package app.ar3

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable viewport of the 2D plan: the geometry, the projection, the view size and the zoom/pan
 * the user chose, plus the section plane. Model coordinates are GLB ones; an axis of index 2 is
 * shown mirrored (GLB +Z points south, toward the viewer of the front view).
 *
 * At scale 1 the projected model bounds fit the view with a 24 dp margin; pan is in screen pixels
 * from the view centre. The section plane lies across the projection's depth axis, and everything
 * nearer to the viewer than [sectionHeight] is cut away. Without a stored [sectionOffset] there is
 * no section (+Infinity).
 */
data class MeasureState(
    @JvmField val geometry: PlanGeometry,
    @JvmField val projection: ModelElement,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val density: Float,
    @JvmField val scale: Float,
    @JvmField val panX: Float,
    @JvmField val panY: Float,
    @JvmField val sectionOffset: Float?,
    @JvmField val sectionLocked: Boolean,
) {
    /** Model axis index along the depth of the projection (the section axis). */
    fun depthAxis(): Int = 3 - projection.horizontalAxis - projection.verticalAxis

    /** Coordinate of the section plane on the depth axis, or +Infinity without a section. */
    @JvmField
    val sectionHeight: Float = sectionOffset ?: Float.POSITIVE_INFINITY

    /**
     * Section value used when the section is locked with no value yet, per model axis: 1.2 m above
     * the model bottom for the height axis (a floor-plan cut), the model centre for the others.
     */
    @JvmField
    val defaults: FloatArray = FloatArray(3) { axis ->
        val low = geometry.minimum[axis]
        val high = geometry.maximum[axis]
        if (axis == 1) min(low + 1.2f, max(low, high)) else (low + high) * 0.5f
    }

    private val centerX = (geometry.minimum[projection.horizontalAxis] + geometry.maximum[projection.horizontalAxis]) * 0.5f
    private val centerY = (geometry.minimum[projection.verticalAxis] + geometry.maximum[projection.verticalAxis]) * 0.5f
    private val spanX = max(geometry.maximum[projection.horizontalAxis] - geometry.minimum[projection.horizontalAxis], 0.01f)
    private val spanY = max(geometry.maximum[projection.verticalAxis] - geometry.minimum[projection.verticalAxis], 0.01f)
    private val signX = if (projection.horizontalAxis == 2) -1f else 1f
    private val signY = if (projection.verticalAxis == 2) -1f else 1f

    /** Pixels per model metre at scale 1: the projected bounds fill the view minus 24 dp a side. */
    private val fitScale: Float =
        min(max(width - 48f * density, 1f) / spanX, max(height - 48f * density, 1f) / spanY)

    /** Screen pixels per model metre at the current zoom. */
    @JvmField
    val pixelsPerMeter: Float = fitScale * scale

    /** Largest zoom: half a metre across the shorter view side, and never below 1. */
    @JvmField
    val maxScale: Float = max(1f, min(width, height) / 0.5f / fitScale)

    fun toScreenX(modelX: Float): Float = width * 0.5f + panX + signX * (modelX - centerX) * pixelsPerMeter

    fun toScreenY(modelY: Float): Float = height * 0.5f + panY - signY * (modelY - centerY) * pixelsPerMeter

    fun toModelX(screenX: Float): Float = centerX + signX * (screenX - width * 0.5f - panX) / pixelsPerMeter

    fun toModelY(screenY: Float): Float = centerY - signY * (screenY - height * 0.5f - panY) / pixelsPerMeter

    /**
     * The same state with the zoom in 0.2..[maxScale] and the pan limited so at least 24 dp of the
     * model stays inside the view.
     */
    fun clamped(): MeasureState {
        val newScale = scale.coerceIn(0.2f, maxScale)
        val k = fitScale * newScale
        val margin = 24f * density
        val limitX = max(0f, width * 0.5f + spanX * k * 0.5f - margin)
        val limitY = max(0f, height * 0.5f + spanY * k * 0.5f - margin)
        val newPanX = if (abs(panX) <= Float.MAX_VALUE) panX.coerceIn(-limitX, limitX) else 0f
        val newPanY = if (abs(panY) <= Float.MAX_VALUE) panY.coerceIn(-limitY, limitY) else 0f
        if (newScale == scale && newPanX == panX && newPanY == panY) return this
        return copy(scale = newScale, panX = newPanX, panY = newPanY)
    }

    companion object {
        /**
         * Copy for Java callers. A set bit of [mask] keeps this state's value, as in Kotlin's
         * copy\$default: 32 scale, 64 panX, 128 panY, 256 sectionOffset. Other bits are ignored.
         */
        @JvmStatic
        fun copy(state: MeasureState, scale: Float, panX: Float, panY: Float, sectionOffset: Float?, mask: Int): MeasureState =
            state.copy(
                scale = if (mask and 32 != 0) state.scale else scale,
                panX = if (mask and 64 != 0) state.panX else panX,
                panY = if (mask and 128 != 0) state.panY else panY,
                sectionOffset = if (mask and 256 != 0) state.sectionOffset else sectionOffset,
            )
    }
}
