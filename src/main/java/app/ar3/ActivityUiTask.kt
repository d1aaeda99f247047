/*
 * Applies one of four UI updates to an ARPlacementActivity: the height label text, a vertical
 * model offset step, a rotation of the on-screen controls, or the QR reticle size. Each branch
 * reads and writes activity views and fields directly, so the task has to run on the UI thread.
 * The rotation branch saves the new angle in uiRotation, so the next rotation task animates from
 * this angle.
 */
package app.ar3

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import app.ui.anim.RotationAnimationListener
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.ARPlacementActivity
import com.example.bim_inspector.ui.ARSceneRecordButton
import com.example.bim_inspector.ui.QrScannerOverlayView

// UI update posted for an ARPlacementActivity; [kind] selects which update
// is applied with [value].
class ActivityUiTask(
    val activity: ARPlacementActivity,
    val value: Float,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // If the height seek controller does not exist yet, nothing happens. Otherwise the
            // label shows value with a sign and two decimals in the default locale, so 0.5 is
            // shown as +0.50.
            KIND_HEIGHT -> {
                val controller = activity.heightSeekController ?: return
                controller.label.text = String.format(
                    "Высота · %+.2f м · удерживайте − / +",
                    value,
                )
            }

            KIND_HEIGHT_STEP -> {
                // Active anchors are cleared before the guard is checked, so they are cleared even
                // when no shift is applied.
                activity.clearActiveAnchors()
                val settings = activity.modelSettings
                // Only shift a placed model, and only by a finite amount.
                if (settings.enabledSupplier.invoke() as Boolean && activity.modelRenderer != null && value.isFinite()) {
                    // The step is added to the offset, not assigned. An offset of 0.3 with a step
                    // of -0.1 gives 0.2, and update() is called after the change.
                    settings.offsetY += value
                    settings.update()
                }
            }

            KIND_UI_ROTATION -> {
                // Controls whose icons follow the device rotation.
                val icons = listOf(
                    activity.btnResetModel to R.drawable.ic_reset,
                    activity.btnAdjustPosition to R.drawable.ic_inspector_adjust,
                    activity.btnModeToggle to R.drawable.ic_inspector_qr,
                    activity.findViewById<View>(R.id.btn_plan) to R.drawable.ic_inspector_plan,
                    activity.btnFlash to (if (activity.arSessionManager.flashOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off),
                    activity.btnLayers to R.drawable.ic_inspector_layers,
                    activity.btnTransparency to R.drawable.ic_transparency,
                    activity.findViewById<View>(R.id.btn_section) to R.drawable.ic_ar_section,
                    activity.btnHideModel to activity.hideModelIcon(),
                    activity.btnSettings to R.drawable.ic_inspector_settings,
                )
                // The animation runs over 200 ms from the stored angle to the target. The
                // control/drawable pairs and the activity are passed to RotationAnimationListener.
                val animator = ValueAnimator.ofFloat(activity.uiRotation, value)
                animator.duration = 200L
                animator.addUpdateListener(RotationAnimationListener(icons, activity, 1))
                animator.start()
                // The target is saved when the animation starts, not when it ends. A rotation task
                // that arrives mid-animation therefore starts from this target, not from an
                // in-between angle.
                activity.uiRotation = value

                activity.planPanel().root?.requestLayout()

                val callouts = activity.calloutController()
                val overlay = callouts.overlay
                if (overlay != null) {
                    // These are reset before the overlay is invalidated below, so its next frame
                    // is drawn with isSettled false and lastFrameTime 0.
                    overlay.isSettled = false
                    overlay.lastFrameTime = 0L
                }
                for (callout in callouts.calloutViews.values) {
                    callout.panel.requestLayout()
                }
                callouts.overlay?.postInvalidateOnAnimation()

                val recordButton: ARSceneRecordButton = activity.sceneRecordButton
                val drawable = AppCompatResources.getDrawable(recordButton.context, R.drawable.ic_record_place)
                // The record button gets its rotation and icon only when the drawable resolves. A
                // null drawable leaves the button unchanged.
                if (drawable != null) {
                    recordButton.setContentRotation(value)
                    recordButton.setImageDrawable(drawable)
                }

                val badge = activity.statusBadge
                if (badge != null) {
                    (badge.label.parent as View).rotation = value
                    badge.icon.rotation = value
                }

                activity.rotationPanel?.setAngle(value)

                activity.findViewById<View>(R.id.qr_pro_badge).rotation = value

                // Posting to the hint view's queue means ARPlacementTask(activity, 10) runs after
                // this task returns. The hint itself rotates over the same 200 ms as the icons.
                activity.tvDoubleTapHint.post(ARPlacementTask(activity, 10))
                activity.tvDoubleTapHint.animate().rotation(value).setDuration(200L).start()
            }

            else -> {
                // Any kind other than 0, 1 or 2 lands here. It resizes the reticle only in
                // calibration mode and does nothing in any other mode.
                if (activity.mode == PlacementMode.CALIBRATION) {
                    activity.findViewById<QrScannerOverlayView>(R.id.qr_scan_reticle)
                        .setPreferredSize(value)
                }
            }
        }
    }

    /**
     * Only 0, 1 and 2 have names. Any other kind passed to the constructor selects the reticle
     * branch.
     */
    companion object {
        // Task kinds handled in run().
        private const val KIND_HEIGHT = 0
        private const val KIND_HEIGHT_STEP = 1
        private const val KIND_UI_ROTATION = 2
    }
}
