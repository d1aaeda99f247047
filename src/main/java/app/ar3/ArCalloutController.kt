/*
 * Shows callouts for selected model elements on an overlay above the 3D view, along with the tool
 * buttons that act on them. A tap goes to onViewTap, which runs a pick through onTap, and the hit
 * comes back to onElementSelected. That method builds the overlay and buttons on first use, then
 * either adds a callout or takes the tapped element out of the callout that holds it. Each callout
 * is a SceneLabel in calloutViews, keyed by its anchor id, with its panel as a child of the
 * overlay; calloutIds holds every selected element across all callouts. After each change,
 * scheduleRefresh hands that set to the scene through onTap, and generation is bumped whenever
 * callouts are removed, rebuilt or hidden.
 */
package app.ar3

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.ToolIconButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Callouts for selected model elements, drawn on an overlay above the 3D
 * view, together with the reset, isolate, align and show/hide tool buttons.
 */
internal class ArCalloutController(
    @JvmField val activity: AppCompatActivity,
    @JvmField val viewProvider: () -> ModelRenderer?,
    @JvmField val parentProvider: () -> Any?,
    /** Receives the work that pushes the current selection to the scene. */
    @JvmField val onTap: (() -> Unit) -> Unit,
    @JvmField val overlayProvider: () -> Any?,
    @JvmField val anchorProvider: (() -> View?)? = null,
    @JvmField val alignSource: (() -> Unit)? = null,
    @JvmField val hostProvider: () -> Any? = { null },
) {
    // Lazy, so the default preferences are read only when first needed; they hold the
    // "hide_element_callouts" flag that the callouts toggle flips and updateCalloutsToggle reads.
    val calloutPrefs by lazy { androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity) }
    // Quantity jobs keyed by callout id; removeCallout2 and reset cancel and drop them, so work
    // for a removed panel does not go on binding into it.
    @JvmField val pendingJobs = mutableMapOf<Int, Job>()

    // The model the callouts belong to; switching models drops them all.
    @JvmField var calloutModel: ModelRenderer? = null
    // Every selected element id across all callouts; a grouped callout adds all its members, so
    // this set can be larger than calloutViews.
    @JvmField val calloutIds = mutableSetOf<Int>()
    // Quantity cache per element id. reset leaves it alone, and it is cleared only when
    // calloutModel changes. A null result is cached too, and bindCaption then leaves the caption
    // hidden.
    @JvmField val calloutTexts = mutableMapOf<Int, Quantity?>()
    // Keyed by the element id the callout is anchored to, which is also the SceneLabel's index.
    @JvmField val calloutViews = mutableMapOf<Int, SceneLabel>()
    @JvmField var overlay: CalloutOverlayView? = null
    @JvmField var resetButton: ToolIconButton? = null
    @JvmField var visibilityButton: ToolIconButton? = null
    @JvmField var alignButton: ToolIconButton? = null
    // «Выноски» toggle that hides or shows the whole callout layer.
    @JvmField var calloutsButton: ToolIconButton? = null
    // Set by hide() and cleared by show().
    @JvmField var hidden = false
    /** Bumped whenever callouts are torn down or hidden. */
    @JvmField var generation = 0

    // The most recently added or re-anchored callout id; removeCallout sets it to the last
    // remaining key, and reset clears it.
    @JvmField var lastSelectedId: Int? = null

    // Handles a picked hit: it ignores elements without info, drops all callouts on a model
    // switch, creates the overlay lazily, then toggles the element in or out of the selection.
    fun onElementSelected(
        model: ModelRenderer,
        geometryIndex: Int,
        point: FloatArray,
    ) {
        // If buildElementInfo yields null, the tap is ignored before any state changes.
        val id = model.resolveId(geometryIndex)
        model.buildElementInfo(id) ?: return
        // Identity comparison: a different renderer instance resets callouts and empties the
        // quantity cache, because ids only mean something within one model.
        if (calloutModel !== model) {
            reset()
            calloutTexts.clear()
            calloutModel = model
        }
        // Runs once, on the first valid selection; reset removes only the overlay's children, so
        // the overlay and buttons persist afterwards.
        if (overlay == null) {
            // The overlay goes right above the anchor view when one is
            // provided, otherwise above the GL surface of the AR layout.
            val anchored = anchorProvider?.invoke()
            if (anchored != null) {
                // The parent must be a FrameLayout, or the cast throws. Inserting at the anchor's
                // index + 1 stacks the overlay directly above it.
                val group = anchored.parent as FrameLayout
                val overlayView = CalloutOverlayView(this)
                group.addView(
                    overlayView,
                    group.indexOfChild(anchored) + 1,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
                overlay = overlayView
                val toggle = createCalloutsButton()
                // At density 2.0, dp(48) gives a 96 px square, and the top margin dp(64) gives 128
                // px.
                val params = FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END)
                params.topMargin = dp(64)
                params.marginEnd = dp(8)
                group.addView(toggle, params)
            } else {
                val content = activity.findViewById<View>(R.id.gl_surface_view)
                // A 0 x 0 size with all four edges tied to the parent makes the overlay fill the
                // ConstraintLayout.
                val group = content.parent as ConstraintLayout
                val overlayView = CalloutOverlayView(this)
                group.addView(
                    overlayView,
                    group.indexOfChild(content) + 1,
                    ConstraintLayout.LayoutParams(
                        0,
                        0,
                    ).apply {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    },
                )
                overlay = overlayView
                createCalloutsButton().apply {
                    val params = ConstraintLayout.LayoutParams(dp(48), dp(48))
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    params.topMargin = dp(108)
                    params.marginEnd = dp(14)
                    group.addView(this, params)
                }
                // The reset button exists only in this branch; its click runs reset(), which
                // clears every callout at once.
                resetButton =
                    ToolIconButton(activity, null).apply {
                        captionText = "Сброс"
                        tag = "clear_ar_callouts"
                        contentDescription = "Снять выбор всех элементов"
                        setImageResource(R.drawable.ic_reset)
                        setColorFilter(0xFF202329.toInt())
                        setPadding(dp(13), dp(13), dp(13), dp(13))
                        setBackgroundResource(R.drawable.ar_panel_bg)
                        setOnClickListener { reset() }
                        group.addView(
                            this,
                            ConstraintLayout.LayoutParams(
                                dp(44),
                                dp(44),
                            ).apply {
                                bottomToTop = R.id.bottom_panel
                                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                                bottomMargin = dp(12)
                                marginEnd = dp(14)
                            },
                        )
                    }
                visibilityButton =
                    addToolButton(
                        group,
                        R.drawable.ic_isolate,
                        "isolate_ar_selection",
                        "Изолировать выбранные элементы",
                        66,
                    ) {
                        // The click only flips the button's selected state and re-pushes the
                        // current selection.
                        visibilityButton?.let { it.isSelected = !it.isSelected }
                        scheduleRefresh()
                    }
                // The align button is built only when an alignSource was supplied.
                if (alignSource != null) {
                    alignButton =
                        addToolButton(
                            group,
                            R.drawable.ic_element_align,
                            "align_ar_selection",
                            "Привязать по выбранным элементам",
                            120,
                        ) { alignSource.invoke() }
                }
            }
        }
        lastSelectedId = id
        // add returns false when the id is already selected, which turns this tap into a
        // deselection.
        if (!calloutIds.add(id)) {
            // Tapping an already selected element takes it out of the
            // callout that holds it.
            val owner = calloutViews.values.firstOrNull { id in it.members } ?: return
            val anchor = owner.point
            val modelId = owner.index
            // A callout with a single member is removed whole, which also clears its id from
            // calloutIds.
            if (owner.members.size == 1) {
                removeCallout(modelId)
                return
            }
            val scene = calloutModel ?: return
            @Suppress("UNCHECKED_CAST")
            val remaining = (owner.members as Set<Int>) - id
            // Keep the callout on its own element while it stays, else move
            // it to the first remaining one.
            val reanchor =
                if (modelId in remaining) {
                    modelId
                } else {
                    remaining.first()
                }
            val anchorGeometry =
                if (reanchor != modelId) {
                    // A new anchor takes that element's center from the spatial index, or falls
                    // back to the old point when there is no index or center.
                    scene.spatialIndex?.center(reanchor) ?: anchor
                } else {
                    anchor
                }
            // The drag target is saved here and copied onto the rebuilt label, so regrouping keeps
            // the callout's dragged position.
            val phase = owner.dragHolder.target
            generation++
            calloutIds.remove(id)
            // The old callout must go first: when reanchor equals modelId, addCallout would
            // otherwise overwrite the map entry and leave the old panel in the overlay.
            removeCallout2(modelId)
            addCallout(scene, reanchor, anchorGeometry, remaining, owner.category)
            calloutViews[reanchor]?.dragHolder?.target = phase
            lastSelectedId = reanchor
            scheduleRefresh()
            return
        }
        // A newly selected element gets its own single-member callout with no category.
        addCallout(model, id, point, setOf(id), null)
        scheduleRefresh()
    }

    // Builds one callout panel for id, registers its SceneLabel and adds the panel to the overlay.
    // The overlay must already exist, since overlay!! throws otherwise; nothing happens when the
    // element has no info.
    fun addCallout(
        model: ModelRenderer,
        id: Int,
        point: FloatArray,
        ids: Set<Int>,
        category: String?,
    ) {
        val info = model.buildElementInfo(id) ?: return
        val material = info.material
        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        panel.tag = "ar_element_callout"
        panel.setPadding(dp(12), 0, dp(12), dp(6))
        panel.setBackgroundResource(R.drawable.element_callout_bg)
        // With a category, the title is the category plus the member count, e.g. "Walls · 3";
        // otherwise it is the element name, or the fallback text when the name is blank.
        val title =
            category?.let { "$it · ${ids.size}" }
                ?: info.name.ifBlank { "Элемент модели" }
        val titleView = createLabel(title, 13f, bold = true)
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.tag = "element_name"
        // Tapping the name deselects the element.
        titleView.minHeight = dp(48)
        titleView.gravity = Gravity.CENTER_VERTICAL
        titleView.isClickable = true
        titleView.isFocusable = true
        titleView.contentDescription = "Снять выбор: $title"
        titleView.setOnClickListener { removeCallout(id) }
        panel.addView(titleView)
        val volumeView = createCaption("")
        volumeView.visibility = View.GONE
        volumeView.tag = "element_concrete_volume"
        // Only single-element callouts get a quantity. A cached id binds at once; otherwise a
        // coroutine computes it, caches it and binds it when done.
        if (category == null) {
            if (id in calloutTexts) {
                bindCaption(volumeView, calloutTexts[id])
            } else {
                val elements = model.getElementsFor(id)
                pendingJobs[id] =
                    activity.lifecycleScope.launch {
                        val quantity = model.computeQuantity(elements)
                        calloutTexts[id] = quantity
                        bindCaption(volumeView, quantity)
                        // The caption may change from GONE to visible, so the panel is laid out
                        // again.
                        panel.requestLayout()
                    }
            }
        }
        val moreView = createLabel("Подробнее ▾", 13f, bold = true)
        moreView.setTextColor(0xFF6D36D9.toInt())
        moreView.tag = "element_more"
        moreView.minHeight = dp(48)
        moreView.gravity = Gravity.CENTER_VERTICAL
        moreView.isClickable = true
        moreView.isFocusable = true
        panel.addView(moreView)
        val ledger =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                tag = "element_details"
                addView(volumeView)
            }
        // Per-panel flag captured by the click listener, so category details are computed only on
        // the first expand.
        var categoryDetailsShown = false
        if (category == null) {
            ledger.addView(createCaption("Слой: " + layerDisplayName(info.layer)))
            if (!material.isBlank()) {
                ledger.addView(createCaption("Материал: $material"))
            }
            for ((key, value) in info.properties) {
                val propertyView = createCaption("$key: $value")
                propertyView.setPadding(0, dp(4), 0, 0)
                ledger.addView(propertyView)
            }
        } else {
            // Category callouts show the member count and a loading line; the first expand swaps
            // that line for categoryDetails output.
            ledger.addView(createCaption("Элементов: ${ids.size}"))
            val loadingView = createCaption("Сведения о категории…")
            loadingView.tag = "category_details_loading"
            ledger.addView(loadingView)
        }
        val rails =
            BottomSheetScrollView(panel, this@ArCalloutController, activity).apply {
                tag = "element_details_scroll"
                visibility = View.GONE
                addView(ledger)
                isFillViewport = false
                isVerticalScrollBarEnabled = true
            }
        panel.addView(rails, LinearLayout.LayoutParams(-1, -2))
        // «Подробнее» expands and collapses the details below the title.
        moreView.setOnClickListener {
            // Open or closed is read from the current visibility of the scroll view, so each click
            // toggles it.
            val opening = rails.visibility != View.VISIBLE
            if (opening && category != null && !categoryDetailsShown) {
                categoryDetailsShown = true
                ledger.removeView(ledger.findViewWithTag<View>("category_details_loading"))
                model.categoryDetails(ids).forEach { line -> ledger.addView(createCaption(line)) }
            }
            rails.visibility = if (opening) View.VISIBLE else View.GONE
            moreView.text = if (opening) "Свернуть ▴" else "Подробнее ▾"
        }
        // The point and member set are copied, so later changes to the caller's array or set don't
        // move or regroup this callout.
        calloutViews[id] = SceneLabel(id, point.copyOf(), title, panel, ids.toSet(), category)
        // The panel is a fixed 168 dp wide and wraps its content in height; the overlay positions
        // it.
        overlay!!.addView(
            panel,
            FrameLayout.LayoutParams(dp(168), FrameLayout.LayoutParams.WRAP_CONTENT),
        )
        // Only the reset button is made visible here; the other buttons keep their current
        // visibility.
        resetButton?.visibility = View.VISIBLE
        overlay?.postInvalidateOnAnimation()
        panel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    /** Adds a 48dp round tool button above the bottom panel, [marginEnd]
     *  dp from the right edge. */
    fun addToolButton(
        group: ConstraintLayout,
        iconRes: Int,
        buttonTag: String,
        description: String,
        marginEnd: Int,
        onClick: () -> Unit,
    ): ToolIconButton =
        ToolIconButton(activity, null).apply {
            // The caption depends on the tag alone: the isolate tag gets "Изоляция" and any other
            // tag gets "Привязка".
            captionText = if (buttonTag == "isolate_ar_selection") "Изоляция" else "Привязка"
            proFeature = true
            tag = buttonTag
            contentDescription = description
            setImageResource(iconRes)
            setColorFilter(0xFF202329.toInt())
            setPadding(dp(13), dp(13), dp(13), dp(13))
            setBackgroundResource(R.drawable.ar_panel_bg)
            TooltipCompat.setTooltipText(this, description)
            setOnClickListener { onClick() }
            group.addView(
                this,
                ConstraintLayout.LayoutParams(
                    dp(48),
                    dp(48),
                ).apply {
                    bottomToTop = R.id.bottom_panel
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomMargin = dp(10)
                    this.marginEnd = dp(marginEnd)
                },
            )
        }

    /**
     * The layer name as shown in a callout: a name that spells a tree path is re-joined with
     * " / ", and a missing name reads "—".
     */
    private fun layerDisplayName(layer: String?): String {
        // Null or whitespace-only names become "—"; otherwise a matchLayer result is re-joined,
        // else the trimmed name is returned as is.
        val name = layer?.trim().orEmpty()
        if (name.isEmpty()) return "—"
        return ArSessionHelper.matchLayer(name)?.joinToString(" / ") ?: name
    }

    // Converts dp to px and truncates: at density 2.625, dp(13) = 34.125, which becomes 34 px.
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /** Drops every callout and hides the tool buttons. */
    fun reset() {
        // Bumped first, so anything holding the previous generation sees the change before the
        // state is cleared.
        generation++
        pendingJobs.values.forEach { job -> job.cancel(null) }
        pendingJobs.clear()
        calloutIds.clear()
        // calloutTexts and calloutModel are kept, so re-selecting on the same model reuses cached
        // quantities.
        calloutViews.clear()
        lastSelectedId = null
        overlay?.removeAllViews()
        overlay?.invalidate()
        resetButton?.visibility = View.GONE
        visibilityButton?.visibility = View.GONE
        alignButton?.visibility = View.GONE
        calloutsButton?.visibility = View.GONE
        // With calloutIds empty, this pushes an empty selection to the scene.
        scheduleRefresh()
    }

    /** Removes the callout of [id] together with every element it holds. */
    fun removeCallout(id: Int) {
        // Unknown ids are ignored, with no generation bump or refresh.
        val label = calloutViews[id] ?: return
        generation++
        calloutIds.removeAll(label.members)
        removeCallout2(id)
        // mutableMapOf keeps insertion order, so this picks the most recently added callout still
        // shown, or null when none are left.
        lastSelectedId = calloutViews.keys.lastOrNull()
        scheduleRefresh()
        overlay?.invalidate()
        // The reset button is hidden once no element is selected.
        if (calloutIds.isEmpty()) resetButton?.visibility = View.GONE
    }

    /** Click on a callout's title (IndexClickListener): deselects the callout of [index]. */
    fun selectOption(index: Int) = removeCallout(index)

    // Detaches only the job and the panel; callers update calloutIds, generation and the refresh
    // themselves.
    fun removeCallout2(id: Int) {
        pendingJobs.remove(id)?.cancel(null)
        calloutViews.remove(id)?.let { overlay?.removeView(it.panel) }
    }

    /**
     * A tap at ([x], [y]) on the 3D view of [width] x [height] px: the pick runs through onTap
     * (ZoomUpdateAction) and its hit comes back to onElementSelected (PreviewUpdater kind 1).
     */
    fun onViewTap(x: Float, y: Float, width: Int, height: Int) {
        val model = viewProvider() ?: return
        // The tap is ignored unless parentProvider returns exactly true.
        if (parentProvider() != true) return
        // The generation at tap time goes with the pick.
        val pick = ZoomUpdateAction(model, x, width, y, height, this, generation)
        onTap { pick.invoke() }
    }

    /** Pushes the current selection to the scene. */
    fun scheduleRefresh() {
        val model = calloutModel ?: return
        // A snapshot copy, so later changes to calloutIds don't alter the set the scene receives.
        val visible = calloutIds.toSet()
        onTap { model.setSelection(visible) }
    }

    fun updateCalloutsToggle() {
        // Reads the preference, not the hidden field, so this follows the user's callouts toggle
        // rather than hide()/show().
        val hidden = calloutPrefs.getBoolean("hide_element_callouts", false)
        calloutsButton?.let { button ->
            button.isSelected = !hidden
            button.setColorFilter(
                if (hidden) 0xFF67717D.toInt() else 0xFF6D36D9.toInt(),
            )
            button.contentDescription =
                if (hidden) "Показать выноски" else "Скрыть выноски"
            TooltipCompat.setTooltipText(button, button.contentDescription)
            ViewCompat.setStateDescription(
                button,
                if (hidden) "Выноски скрыты" else "Выноски показаны",
            )
        }
    }

    // Hides the overlay and every tool button without clearing callouts or selection.
    fun hide() {
        // Callouts and selection stay, so show() brings them back.
        hidden = true
        generation++
        overlay?.visibility = View.INVISIBLE
        resetButton?.visibility = View.GONE
        visibilityButton?.visibility = View.GONE
        alignButton?.visibility = View.GONE
        calloutsButton?.visibility = View.GONE
    }

    // Makes the overlay visible again and re-syncs the toggle with the stored preference.
    fun show() {
        hidden = false
        updateCalloutsToggle()
        overlay?.visibility = View.VISIBLE
        overlay?.postInvalidateOnAnimation()
    }

    fun createLabel(
        text: String,
        sizeSp: Float,
        bold: Boolean,
    ) = TextView(activity).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(0xFF202329.toInt())
        // requireNotNull throws if the font resource cannot be loaded.
        typeface = requireNotNull(
            ResourcesCompat.getFont(context, if (bold) R.font.inter_semibold else R.font.inter_regular),
        )
        includeFontPadding = false
    }

    fun createCaption(text: String): TextView = createLabel(text, 12f, false)

    // Creates the callouts toggle, stores it in calloutsButton and syncs it with the preference;
    // it starts out GONE.
    fun createCalloutsButton(): ToolIconButton {
        val button = ToolIconButton(activity, null).apply {
            tag = "toggle_element_callouts"
            captionText = "Выноски"
            visibility = View.GONE
            setImageResource(R.drawable.ic_callouts)
            setColorFilter(0xFF202329.toInt())
            setBackgroundResource(R.drawable.element_callout_bg)
            setOnClickListener {
                // Flips the stored flag, e.g. false to true, then restyles the button and redraws
                // the overlay.
                val hide = !calloutPrefs.getBoolean("hide_element_callouts", false)
                calloutPrefs.edit().putBoolean("hide_element_callouts", hide).apply()
                updateCalloutsToggle()
                this@ArCalloutController.overlay?.invalidate()
            }
        }
        calloutsButton = button
        updateCalloutsToggle()
        return button
    }

    companion object {
        /** Shows [value] in [target]; the description also says whether it
         *  was estimated from geometry or taken from model properties. */
        fun bindCaption(
            target: TextView,
            value: Quantity?,
        ) {
            // A null quantity leaves the caption untouched, so it stays GONE as addCallout created
            // it.
            val resolved = value ?: return
            target.text = resolved.format()
            target.visibility = View.VISIBLE
            target.contentDescription = resolved.format() + if (resolved.approximate) {
                ", приблизительно по геометрии"
            } else {
                ", из свойств модели"
            }
        }
    }
}
