/*
 * Switches the model preview between its normal place in the main scroll layout and a fullscreen
 * mode. Fullscreen hides the header, details and place card, shows the PDF view and an exit
 * button, hides the system bars and allows rotation. enterFullscreen and exitFullscreen flip the
 * fullscreen flag, the back callback and the requested orientation, then call applyState.
 * applyState recomputes visibilities, paddings, margins and layout orientation from that flag.
 * While fullscreen, fitContentHeight stretches the content, action buttons, preview panel and
 * viewport to the container's inner height. A layout-change listener reruns it, and layoutGate can
 * suspend it.
 */
package app.ar3

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.bim_inspector.MainActivity
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.PreviewPdfFrameView

class FullscreenPreview(
        val activity: MainActivity,
        val navigator: () -> Unit,
        val layoutGate: () -> Boolean
) {
        /**
         * All views are looked up once at construction, so the activity's layout must already be
         * inflated; otherwise the parent cast below fails.
         */
        val scrollView = activity.findViewById<ScrollView>(R.id.main_scroll)
        /**
         * The exit button is added to this FrameLayout, and its inner height is the size
         * fitContentHeight stretches to.
         */
        @JvmField
        val container = scrollView.parent as FrameLayout
        val content = scrollView.getChildAt(0)
        val previewViewport = activity.findViewById<View>(R.id.preview_viewport)
        val previewPanel = activity.findViewById<LinearLayout>(R.id.layout_model_preview)
        val actionButtons = activity.findViewById<View>(R.id.layout_action_buttons)
        /**
         * These three views are GONE in fullscreen and VISIBLE otherwise.
         */
        val fullscreenHidden =
                arrayOf(R.id.header, R.id.preview_model_details, R.id.place_model_card).map {
                        activity.findViewById<View>(it)
                }
        val fullscreenButton = activity.findViewById<View>(R.id.preview_fullscreen)
        val pdfView = activity.findViewById<View>(R.id.preview_pdf)
        /**
         * Captured once so applyState can restore the top and bottom padding it zeroes in
         * fullscreen; left and right are never changed.
         */
        val contentPadding = intArrayOf(
                content.paddingLeft,
                content.paddingTop,
                content.paddingRight,
                content.paddingBottom
        )
        /**
         * Created in code and hidden until fullscreen; applyState replaces its layout params on
         * each call.
         */
        val exitButton = ImageButton(activity).apply {
                id = View.generateViewId()
                setImageResource(R.drawable.ic_preview_exit)
                setColorFilter(0xFF_20_23_29.toInt())
                setBackgroundResource(R.drawable.preview_tools_bg)
                setPadding(dp(13), dp(13), dp(13), dp(13))
                contentDescription = "Выйти из полноэкранного просмотра"
                visibility = View.GONE
                setOnClickListener { exitFullscreen() }
        }
        /**
         * Starts disabled so Back behaves normally until enterFullscreen enables it.
         */
        val backCallback = object : OnBackPressedCallback(false) {
                override fun handleOnBackPressed() = exitFullscreen()
        }
        @JvmField
        var fullscreen = false

        /** Java callers read the flag through a getter as well as the field. */
        fun getFullscreen(): Boolean = fullscreen

        /**
         * Scroll position from before entering fullscreen, restored after exit.
         */
        var savedScrollY = 0

        init {
                // Initial 48dp square at the top-end corner; applyState resizes it for the current
                // orientation.
                container.addView(
                        exitButton,
                        FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END)
                )
                // Registered with the activity as lifecycle owner, so the callback is removed when
                // the activity is destroyed.
                activity.onBackPressedDispatcher.addCallback(activity, backCallback)
                fullscreenButton.setOnClickListener { enterFullscreen() }
                TooltipCompat.setTooltipText(
                        fullscreenButton,
                        "Полноэкранный просмотр"
                )
                // Refits after any container layout change, such as rotation or bars hiding;
                // fitContentHeight returns at once when not fullscreen.
                container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitContentHeight() }
                // Only left and right follow the system bar insets, which keeps landscape content
                // clear of side bars. The insets are returned unconsumed so child views still
                // receive them.
                ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
                        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        view.setPadding(bars.left, view.paddingTop, bars.right, view.paddingBottom)
                        insets
                }
        }

        fun applyState() {
                // Every value is set from fullscreen and the current orientation rather than
                // toggled, so calling this twice gives the same result.
                fullscreenHidden.forEach { it.visibility = if (fullscreen) View.GONE else View.VISIBLE }
                fullscreenButton.visibility = if (fullscreen) View.GONE else View.VISIBLE
                pdfView.visibility = if (fullscreen) View.VISIBLE else View.GONE
                val frame = activity.findViewById<PreviewPdfFrameView>(R.id.preview_pdf_frame)
                activity.findViewById<View>(R.id.preview_pdf_frame_toggle).visibility = pdfView.visibility
                // The frame appears only in fullscreen and only when the "show_frame" preference
                // is true; a missing preference counts as false.
                frame.visibility = if (
                        fullscreen && frame.prefs.getBoolean("show_frame", false)
                ) View.VISIBLE else View.GONE
                frame.invalidate()
                exitButton.visibility = if (fullscreen) View.VISIBLE else View.GONE
                content.setPadding(
                        contentPadding[0],
                        if (fullscreen) 0 else contentPadding[1],
                        contentPadding[2],
                        if (fullscreen) 0 else contentPadding[3]
                )
                // The preview panel is laid out side by side only in fullscreen landscape; every
                // other case stacks vertically.
                previewPanel.orientation =
                        if (fullscreen && isLandscape) LinearLayout.HORIZONTAL
                        else LinearLayout.VERTICAL
                val params = scrollView.layoutParams as FrameLayout.LayoutParams
                // In normal mode the top margin leaves room for the header; in fullscreen the
                // header is hidden, so the margin is 0.
                params.topMargin = if (fullscreen) {
                        0
                } else {
                        activity.resources.getDimensionPixelSize(R.dimen.main_header_height)
                }
                // In fullscreen landscape the exit button fills a 48dp strip at the right edge,
                // and this margin keeps the scroll view from sliding under it.
                params.rightMargin = if (fullscreen && isLandscape) dp(48) else 0
                scrollView.layoutParams = params
                // Landscape makes the button a full-height 48dp strip flush with the edge;
                // portrait makes it a 48dp square inset 8dp from the top-right corner.
                exitButton.layoutParams = FrameLayout.LayoutParams(
                        dp(48),
                        if (isLandscape) FrameLayout.LayoutParams.MATCH_PARENT else dp(48),
                        Gravity.TOP or Gravity.END
                ).apply {
                        topMargin = if (isLandscape) 0 else dp(8)
                        rightMargin = if (isLandscape) 0 else dp(8)
                }
                // Undoes the fixed heights fitContentHeight set in fullscreen, returning to
                // wrap_content and the preview height dimension.
                if (!fullscreen) {
                        setViewHeight(content, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setViewHeight(actionButtons, ViewGroup.LayoutParams.WRAP_CONTENT)
                        setViewHeight(previewPanel, ViewGroup.LayoutParams.WRAP_CONTENT)
                        previewViewport.updateLayoutParams<LinearLayout.LayoutParams> {
                                width = ViewGroup.LayoutParams.MATCH_PARENT
                                height = activity.resources.getDimensionPixelSize(R.dimen.main_preview_height)
                                weight = 0f
                        }
                }
                updateSystemBars()
                fitContentHeight()
                // Fullscreen always starts at the top; the old position was saved in savedScrollY
                // first.
                if (fullscreen) scrollView.scrollTo(0, 0)
        }

        fun enterFullscreen() {
                // Repeated taps do nothing once fullscreen is already on.
                if (fullscreen) return
                navigator()
                savedScrollY = scrollView.scrollY
                fullscreen = true
                backCallback.isEnabled = true
                // Fullscreen follows the sensor in any orientation; exitFullscreen locks the
                // activity back to portrait.
                activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                applyState()
        }

        fun exitFullscreen() {
                if (!fullscreen) return
                navigator()
                fullscreen = false
                backCallback.isEnabled = false
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                applyState()
                // Posted so the scroll happens after the next layout applies the restored heights.
                // An immediate scrollTo would be clamped to the fullscreen content size.
                scrollView.post { scrollView.scrollTo(0, savedScrollY) }
        }

        fun fitContentHeight() {
                // Only fullscreen layouts are fitted, and a true result from layoutGate skips
                // fitting entirely.
                if (!fullscreen || layoutGate()) return
                // Example: a 2000px container with 0 top and bottom padding gives 2000. Before the
                // container is measured its height is 0, and the result is raised to 1.
                val available = (
                        container.height - container.paddingTop - container.paddingBottom
                ).coerceAtLeast(1)
                setViewHeight(content, available)
                setViewHeight(actionButtons, available)
                setViewHeight(previewPanel, available)
                val params = previewViewport.layoutParams as LinearLayout.LayoutParams
                // Layout params are reassigned only when something differs, because the
                // reassignment requests a layout. That layout fires the container listener, which
                // calls this method again; the second call finds nothing to change and stops.
                if (
                        params.height != available ||
                        params.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                        params.weight != 0f
                ) {
                        params.height = available
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        params.weight = 0f
                        previewViewport.layoutParams = params
                }
        }

        fun updateSystemBars() {
                val window = activity.window
                // With decor fitting off, fullscreen content draws behind the hidden bar area.
                WindowCompat.setDecorFitsSystemWindows(window, !fullscreen)
                val controller = WindowInsetsControllerCompat(window, container)
                // Hidden bars can be brought back briefly by a swipe from the screen edge.
                controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (fullscreen) {
                        controller.hide(WindowInsetsCompat.Type.systemBars())
                } else {
                        controller.show(WindowInsetsCompat.Type.systemBars())
                }
                // Re-dispatches insets so the listener from init updates the side padding for the
                // new bar state.
                ViewCompat.requestApplyInsets(container)
        }

        /**
         * Rounds to the nearest pixel. At density 2.625, dp(48) is 126 + 0.5 = 126.5, which
         * becomes 126.
         */
        fun dp(value: Int) =
               (value * activity.resources.displayMetrics.density + 0.5f).toInt()

        /**
         * Read on every access, so it always reflects the current configuration after rotation.
         */
        val isLandscape: Boolean
                get() = activity.resources.configuration.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE

        companion object {
                fun setViewHeight(view: View, height: Int) {
                        // Skips unchanged heights so no extra layout pass is requested;
                        // fitContentHeight relies on this to stop re-triggering itself.
                        if (view.layoutParams.height != height) {
                                view.updateLayoutParams { this.height = height }
                        }
                }
        }
}

// The two View.updateLayoutParams helpers of core-ktx (not a dependency of this build).
private inline fun View.updateLayoutParams(block: ViewGroup.LayoutParams.() -> Unit) {
        val params = layoutParams
        params.block()
        // Reassigning the same params object is what requests the new layout.
        layoutParams = params
}

/**
 * Both helpers share the same parameter types on the JVM, so this one needs a distinct JVM name.
 */
@JvmName("updateLayoutParamsTyped")
private inline fun <reified T : ViewGroup.LayoutParams> View.updateLayoutParams(block: T.() -> Unit) {
        // The reified cast throws ClassCastException if the view's params are not of type T.
        val params = layoutParams as T
        params.block()
        layoutParams = params
}
