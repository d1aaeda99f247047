package app.ar3

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.example.bim_inspector.R
import com.google.android.material.checkbox.MaterialCheckBox
import kotlin.math.min

/**
 * Раскладка оверлей-лейблов AR-вьюфайндера: элементы поворачиваются вместе с телефоном
 * и размещаются по центру зазора между верхней и нижней плашками.
 *
 * При повороте на 90° инструкция и видимая инфо-панель становятся компактнее.
 *
 * @param top плашка сверху
 * @param bottom плашка снизу
 * @param instruction текст инструкции
 * @param infoPanel инфо-панель (`LinearLayout`)
 */
class OverlayLabelLayout(
    private val top: View,
    private val bottom: View?,
    private val instruction: View,
    private val leftLabel: View?,
    private val rightLabel: View?,
    private val infoPanel: View?,
    private val footer: View?
) {

    /** Текущий угол поворота лейблов в градусах */
    var rotation: Float = 0f
        private set

    init {
        listOfNotNull(
            instruction,
            leftLabel,
            rightLabel,
            infoPanel,
            footer
        ).forEach {
            it.addOnLayoutChangeListener(LabelRotationListener(this, it))
        }
    }

    /**
     * Размещает видимый лейбл по центру родителя по горизонтали; по вертикали —
     * у верхней плашки (инструкция, футер) или у нижней (левая/правая плашки, инфо-панель).
     *
     * Позиция вычисляется через `top` и `bottom` плашки с учётом текущего `rotation`.
     */
    fun placeLabel(view: View) {
        if (view.visibility != View.VISIBLE) return

        view.rotation = rotation
        val parent = view.parent as View
        // True only for exact ±90 or ±270, when the view lies sideways and its width runs along
        // the phone's long axis.
        val alongPhoneAxis = if (Math.abs(rotation) % 180f == 90f) {
            view.width
        } else {
            view.height
        }
        // 12 dp gap from each bar, e.g. 36 px at density 3.
        val gapPx = 12 * view.resources.displayMetrics.density
        val funnelTop = top.bottom + gapPx
        // Requires a non-null bottom bar; the !! throws otherwise.
        val funnelBottom = bottom!!.top - gapPx
        // The side labels and the info panel hug the lower edge of the gap; the instruction and
        // footer hug the upper edge.
        val targetCenterY = when (view) {
            leftLabel, rightLabel, infoPanel ->
                funnelBottom - alongPhoneAxis / 2f
            else ->
                funnelTop + alongPhoneAxis / 2f
        }
        view.x = (parent.width - view.width) / 2f
        // Rotation pivots about the view centre by default, so centring uses the unrotated height,
        // while the rotated extent sets the offset.
        view.y = targetCenterY - view.height / 2f

        // перерисовываем прицел сканера, если он есть в родителе
        val scanReticle = parent.findViewById<View>(R.id.qr_scan_reticle)
        scanReticle?.invalidate()
    }

    /**
     * Задаёт новый угол поворота лейблов в градусах, подстраивает ширину и размер текста
     * и после layout-прохода заново размещает каждый лейбл.
     */
    fun applyRotation(radians: Float) {
        // Compared with 90 and 180 below, so the value is used as degrees.
        rotation = radians
        val isRotated = Math.abs(radians) % 180f == 90f

        // инфо-панель: дочерние элементы в столбик
        (infoPanel as? LinearLayout)?.let { panel ->
            panel.orientation = LinearLayout.VERTICAL
            for (i in 0 until panel.childCount) {
                val child = panel.getChildAt(i)
                val lp = child.layoutParams as LinearLayout.LayoutParams
                // Checkboxes keep their natural width; other children fill the panel.
                val targetWidth = if (child is MaterialCheckBox)
                    ViewGroup.LayoutParams.WRAP_CONTENT
                else
                    ViewGroup.LayoutParams.MATCH_PARENT
                // Reassigning layoutParams requests a layout, so it is done only on change.
                if (lp.width != targetWidth || lp.weight != 0f) {
                    lp.width = targetWidth
                    lp.weight = 0f
                    child.layoutParams = lp
                }
                (child as? TextView)?.textSize =
                    if (isRotated) 12f else if (child is MaterialCheckBox) 14f else 13f
            }
        }

        listOfNotNull(
            instruction,
            leftLabel,
            rightLabel,
            infoPanel,
            footer
        ).forEach { view ->
            view.animate().cancel()
            view.rotation = rotation

            val parent = view.parent as View
            val density = view.resources.displayMetrics.density

            // при повороте на 90° инструкция и видимая инфо-панель делят зазор между плашками
            val compactPanel = isRotated && infoPanel != null &&
                infoPanel.visibility == View.VISIBLE &&
                (view == instruction || view == infoPanel)

            // ширина лейбла зависит от ширины контейнера и от высоты зазора между плашками
            val minWidth = min(
                parent.width - 56 * density,
                270 * density
            )
            val targetWidth: Int
            if (compactPanel) {
                // Example: gap 1800 px → budget 1608; (1608 − 810) / 2 = 399, below the 660 cap
                // and above the 240 floor.
                val funnelHeight = bottom!!.top - top.bottom
                val horizontalBudget = funnelHeight - 64 * density
                targetWidth = min(
                    220 * density,
                    (horizontalBudget - minWidth) / 2f
                ).toInt().let { if (it < (80 * density).toInt()) (80 * density).toInt() else it }
            } else {
                // Example: min(900, 984) = 900; coerceAtLeast(1) keeps the width positive while
                // the parent is still 0 wide.
                targetWidth = min(
                    (300 * density).toInt(),
                    parent.width - (32 * density).toInt()
                ).coerceAtLeast(1)
            }

            if (view == instruction) {
                (view as? TextView)?.textSize = if (compactPanel) 12f else 16f
            }

            if (view.layoutParams.width != targetWidth) {
                val lp = view.layoutParams
                lp.width = targetWidth
                view.layoutParams = lp
            }

            // после layout-прохода переставляем лейбл по новой ориентации
            view.post {
                placeLabel(view)
            }
        }
    }
}
