/*
 * Runs on each frame of a value animator and either redraws a view's parent or redraws a set of
 * tool buttons at the animated angle. The kind given at construction fixes the branch and how data
 * and owner must be typed. The icon branch builds new drawables on every call and keeps no state
 * between frames.
 */
package app.ui.anim

import android.animation.ValueAnimator
import android.graphics.drawable.RotateDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.ARPlacementActivity
import com.example.bim_inspector.ui.ToolIconButton

/**
 * Kind 0 invalidates the parent of a container view on every frame; any other kind
 * redraws the tool buttons' icons rotated by the animated angle.
 */
class RotationAnimationListener(
    private val data: Any,
    private val owner: KeyEvent.Callback,
    private val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * A wrong type in data, owner or the animated value throws ClassCastException from the casts
     * below.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            // Kind 0 expects data to be the container view of a WindowDecorActionBar (its
            // mContainerView is package-private), and it redraws that view's parent.
            0 -> ((data as View).parent as View).invalidate()
            else -> {
                val activity = owner as ARPlacementActivity
                // The animator must emit Float values, for example from ValueAnimator.ofFloat, and
                // RotateDrawable reads them as degrees.
                val angle = animation.animatedValue as Float
                @Suppress("UNCHECKED_CAST")
                for (pair in data as List<Pair<*, *>>) {
                    val button = pair.first as ImageButton
                    // Only these ids get an icon, and any other id is skipped. The flash icon is
                    // re-read from the session on every frame, so it follows a toggle made
                    // mid-animation.
                    val iconRes = when (button.id) {
                        R.id.btn_reset_model -> R.drawable.ic_reset
                        R.id.btn_adjust_position -> R.drawable.ic_inspector_adjust
                        R.id.btn_mode_toggle -> R.drawable.ic_inspector_qr
                        R.id.btn_plan -> R.drawable.ic_inspector_plan
                        R.id.btn_flash -> if (activity.arSessionManager.flashOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off
                        R.id.btn_layers -> R.drawable.ic_inspector_layers
                        R.id.btn_transparency -> R.drawable.ic_transparency
                        R.id.btn_hide_model -> activity.hideModelIcon()
                        R.id.btn_section -> R.drawable.ic_ar_section
                        R.id.btn_settings -> R.drawable.ic_inspector_settings
                        else -> continue
                    }
                    // A resource that cannot be loaded skips that button instead of failing the
                    // frame.
                    val drawable = ContextCompat.getDrawable(activity, iconRes) ?: continue
                    val rotated = RotateDrawable()
                    rotated.drawable = drawable
                    // Equal from and to angles give the same rotation at any level. Level 10000 is
                    // the top of the level range, and the pivots are fractions of the bounds, so
                    // 0.5 turns the icon about its center.
                    rotated.fromDegrees = angle
                    rotated.toDegrees = angle
                    rotated.pivotX = 0.5f
                    rotated.pivotY = 0.5f
                    rotated.level = 10000
                    // ToolIconButton rotates its own content, so it gets the plain icon.
                    if (button is ToolIconButton) {
                        button.setContentRotation(angle)
                        button.setImageDrawable(drawable)
                    } else {
                        button.setImageDrawable(rotated)
                    }
                    // The same filter is applied to every drawn button on every frame.
                    button.setColorFilter(-14671063)
                }
            }
        }
    }
}
