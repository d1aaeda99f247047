/*
 * Returns the preview layer panel host to its original place in the layout when the panel closes.
 * The host's parent, index and layout params are recorded at construction. hideLayers removes the
 * host from the root FrameLayout and reinserts it where it was. It only acts while expanded is
 * true, then clears expanded, disables the back callback and resets the host's animation state.
 * Back presses and onAttachFailed both end in hideLayers.
 */
package app.ar3

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import com.example.bim_inspector.R
import androidx.appcompat.app.AppCompatActivity

class PreviewLayersController(
        @JvmField val activity: AppCompatActivity,
        @JvmField val layers: LayerPanel
) {
        @JvmField val root = activity.findViewById<ScrollView>(R.id.main_scroll).parent as FrameLayout
        @JvmField val layersHost = activity.findViewById<FrameLayout>(R.id.preview_layers_host)
        @JvmField val hostParent = layersHost.parent as ViewGroup
        /**
         * Recorded once, so reinsertion uses the index the host had at construction.
         */
        val hostIndex = hostParent.indexOfChild(layersHost)
        val hostParams = layersHost.layoutParams
        @JvmField val layersButton = activity.findViewById<ImageButton>(R.id.preview_layers)
        @JvmField val backCallback = object : OnBackPressedCallback(false) {
                override fun handleOnBackPressed() = hideLayers()
        }
        @JvmField var expanded = false

        init {
                activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        }

        fun hideLayers() {
                // Calls while collapsed do nothing.
                if (!expanded) return
                expanded = false
                backCallback.isEnabled = false
                // A running animation is cancelled first so it cannot overwrite the translation
                // and elevation reset below.
                layersHost.animate().cancel()
                layersHost.translationX = 0f
                layersHost.translationY = 0f
                layersHost.elevation = 0f
                layersHost.visibility = View.GONE
                // Removing the host from root does nothing if it is not root's child.
                root.removeView(layersHost)
                hostParent.addView(layersHost, hostIndex, hostParams)
                layersButton.isSelected = false
                layersButton.setColorFilter(0xFF_67_71_7D.toInt())
        }

        /** The layer panel could not be shown: the host goes back to its place. */
        fun onAttachFailed() = hideLayers()

        /**
         * Same rounding as elsewhere: the density product plus 0.5, truncated to an integer.
         */
        fun dp(value: Int) =
                (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
