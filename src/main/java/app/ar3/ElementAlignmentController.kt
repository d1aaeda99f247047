/*
 * Runs a modal flow in which the user takes two to four reference points one at a time by aiming a
 * crosshair at each, then solves a model matrix from them. startAlignment builds an overlay panel
 * over the GL surface view and prompts the first point. onFrame, called for each AR frame, first
 * only reports whether depth finds a surface. Once sampling is armed, it fills a five-slot buffer
 * of anchor-local depth samples into one Measurement per point, and after the last point
 * captureAlignment hands copies of the world data to AlignmentSolver on a single-thread executor.
 * A session counter stamped on every posted callback lets stopAlignment invalidate anything still
 * queued from an earlier run.
 */
package app.ar3

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import app.access.FeatureAccessCheck
import app.ar.ReferenceSolution
import app.ar.SupportUtils
import app.util.AppHelpers
import app.buffer.CircularSampleBuffer
import app.qr.NamedThreadFactory
import app.qr.TimedSample
import app.qr.Vector3
import app.viewer.DragCommand
import app.worker.TaskRunnable
import com.example.bim_inspector.R
import com.google.android.material.button.MaterialButton
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Float overload for the anchor-pose results, which ARCore returns as float arrays. */
private fun Vector3(x: Float, y: Float, z: Float): Vector3 = Vector3(x.toDouble(), y.toDouble(), z.toDouble())

/**
 * Модальная привязка модели по двум–четырём опорным точкам, отмеченным на элементах.
 * Пользователь по очереди наводит прицел на каждую точку и снимает её.
 */
class ElementAlignmentController(
    @JvmField
    val activity: AppCompatActivity,
    @JvmField
    val poseSnapshot: ActivityValueProvider,
    @JvmField
    val planeSnapshot: ActivityValueProvider,
    @JvmField
    val hitSnapshot: ArPlacementCallback,
    @JvmField
    val depthSnapshot: ArPlacementCallback,
    @JvmField
    val anchorFactory: ArPlacementCallback,
    @JvmField
    val onCaptured: ActivityValueProvider,
    @JvmField
    val logger: ArPlacementCallback
) : AutoCloseable {
    @JvmField
    var sampleStartTime = 0L
    @JvmField
    var lastSampleTime = 0L
    @JvmField
    var sampleTimeout = 0L

    @JvmField
    var referenceSolution: ReferenceSolution? = null

    @JvmField
    var pendingCapture = false

    @JvmField
    @Volatile var processing = false
    @JvmField
    @Volatile var settling = false
    @JvmField
    @Volatile var prompting = false
    @JvmField
    var retryCount = 0
    @JvmField
    var holdStartTime = 0L
    @JvmField
    var lastUpdateTime = 0L

    @JvmField
    @Volatile var active = false

    @JvmField
    @Volatile var started = false

    @JvmField
    var captureCount = 0
    @JvmField
    @Volatile var captureTask: Future<*>? = null
    @JvmField
    var overlayView: RotatedElementLayout? = null
    @JvmField
    var statusText: TextView? = null
    @JvmField
    var primaryButton: MaterialButton? = null
    @JvmField
    var repeatButton: MaterialButton? = null

    @JvmField
    var targetIndex = 0
    @JvmField
    var anchor: Anchor? = null
    @JvmField
    var frameCounter = 0

    @JvmField
    val onFailed: () -> Any? = FeatureAccessCheck(activity, 1)
    @JvmField
    val sessionId = AtomicInteger()
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(4))
    @JvmField
    var targets: List<ElementAlignmentTarget> = emptyList()
    @JvmField
    val samples = ArrayList<Measurement>()
    @JvmField
    val pendingSamples = CircularSampleBuffer(5)
    @JvmField
    var statusMessage = ""

    fun toPixels(dp: Int): Int =
        (dp * activity.resources.displayMetrics.density).toInt()

    fun createButton(text: String): MaterialButton = MaterialButton(activity, null).apply {
        // Zero minimum widths let the button take exactly the width its layout params give it; the
        // repeat button overrides the purple tint afterwards.
        this.text = text
        isAllCaps = false
        cornerRadius = toPixels(8)
        textSize = 14f
        minWidth = 0
        minimumWidth = 0
        backgroundTintList = ColorStateList.valueOf(0xFF6D36D9.toInt())
        setTextColor(0xFFFFFFFF.toInt())
    }

    @JvmOverloads
    fun showAnchorPrompt(detail: String? = null, index: Int = targetIndex) {
        val target = targets.getOrNull(index) ?: return
        prompting = true
        settling = false
        retryCount = 0
        holdStartTime = 0L
        statusText?.text = detail
            ?: "Опорная точка ${index + 1} из ${targets.size} · ${target.name}\n" +
                "Наведите прицел на ту же точку реального элемента. Покажите грани вокруг неё."
        updatePrimaryButton(false)
        primaryButton?.setOnClickListener(MeasureClickListener(this, 3))
        // This uses targetIndex, not the index argument, so repeating is offered only after at
        // least one point has been taken.
        repeatButton?.visibility = if (targetIndex > 0) View.VISIBLE else View.GONE
        // Child 0 is the crosshair added first in startAlignment; invalidating it redraws it for
        // the new point.
        overlayView?.getChildAt(0)?.invalidate()
    }

    fun updatePrimaryButton(ready: Boolean) {
        primaryButton?.let {
            it.text =
                if (ready) "Снять опорную точку" else "Поиск поверхности…"
            it.isEnabled = ready
            // The disabled state is also dimmed to 42% opacity.
            it.alpha = if (ready) 1f else 0.42f
        }
    }

    fun clearAnchor() {
        // Detaches the anchor and clears the buffer. Zeroing lastSampleTime makes onFrame ignore
        // frames until sampling is armed again.
        anchor?.detach()
        anchor = null
        pendingSamples.items.clear()
        frameCounter = 0
        sampleStartTime = 0L
        lastSampleTime = 0L
    }

    /**
     * Сравнивает текущие позы якорей с эталонными и возвращает матрицу модели
     * с поворотом только вокруг оси Y. Возвращает null, если якорь потерял трекинг,
     * точки разошлись больше чем на 5 см или поворот — больше чем на 2°.
     */
    fun computeAlignmentTransform(): FloatArray? {
        // Every shown rejection returns null rather than throwing, so callers must handle null as
        // "not aligned".
        val solution = referenceSolution ?: return null
        val tracking = samples.map { it.anchor.trackingState == TrackingState.TRACKING }
        if (tracking.any { !it }) return null
        val world = samples.map { sample -> FloatArray(16).also { sample.anchor.pose.toMatrix(it, 0) } }
        val referenceOrigin = solution.origin
        val reference = solution.points
        val referencePoses = solution.referencePoses
        if (world.size != referencePoses.size || tracking.size != referencePoses.size) return null
        if (tracking.any { !it }) return null
        if (world.any { matrix -> matrix.size != 16 || matrix.any { !it.isFinite() } }) return null
        // Expressing each anchor relative to the first makes the check independent of where the
        // whole set sits in the world; for index 0, localMatrix is the identity.
        val sourceInverse = AppHelpers.invertTransform(world.first())
        for (index in world.indices) {
            val localMatrix = AppHelpers.multiplyMatrices(sourceInverse, world[index])
            val referencePose = referencePoses[index]
            // The reference point is placed once by the measured relative pose and once by the
            // stored one; a gap over 0.05 m rejects.
            if (AppHelpers.distance3(
                    AppHelpers.transformPoint(localMatrix, reference[index]),
                    AppHelpers.transformPoint(referencePose, reference[index])
                ) > 0.05f
            ) return null
            // След произведения поворотных частей даёт угол между ними.
            var trace = 0.0
            // Summing every product of matching 3×3 entries gives trace(Aᵀ·B), which is the trace
            // of the relative rotation whatever the storage order. Identical rotations give 3 and
            // an angle of 0; a 2° difference gives about 2.99878.
            for (row in 0..2) {
                var rowSum = 0.0
                for (column in 0..2) {
                    val element = row * 4 + column
                    rowSum = localMatrix[element].toDouble() * referencePose[element] + rowSum
                }
                trace += rowSum
            }
            // coerceIn keeps rounding error from pushing the argument past ±1, which would make
            // acos return NaN and let the check pass.
            if (acos(((trace - 1) / 2).coerceIn(-1.0, 1.0)) > Math.toRadians(2.0)) return null
        }
        val relative = AppHelpers.multiplyMatrices(world.first(), solution.yAxis)
        // Ось Y не должна отклоняться от вертикали больше чем на 1°.
        if (relative[5] < cos(Math.toRadians(1.0))) return null
        // Elements 8 and 10 are the x and z of the rotated Z axis, so this is the yaw. A Z axis of
        // (1, 0, 0) gives π/2, with cosine 0 and sine 1.
        val angle = atan2(relative[8], relative[10])
        val cosine = cos(angle)
        val sine = sin(angle)
        // A column-major pure rotation about Y that keeps the translation of relative.
        val localTransform = floatArrayOf(
            cosine, 0f, -sine, 0f,
            0f, 1f, 0f, 0f,
            sine, 0f, cosine, 0f,
            relative[12], relative[13], relative[14], 1f
        )
        // Сдвиг подбирается так, чтобы опорный центр остался на месте после снятия наклона.
        val targetCentre = AppHelpers.transformPoint(relative, referenceOrigin)
        // For example, if the origin lands at x 1.0 under relative but at 1.1 under the yaw-only
        // matrix, the x translation drops by 0.1.
        val rotatedCentre = AppHelpers.transformPoint(localTransform, referenceOrigin)
        for (axis in 0 until 3) {
            localTransform[12 + axis] += targetCentre[axis] - rotatedCentre[axis]
        }
        return localTransform
    }

    fun startAlignment(newTargets: List<ElementAlignmentTarget>) {
        // A second call while running is ignored.
        if (active) return
        if (!(onFailed() as Boolean)) {
            ModelAxisDialogs.showProFeatureDialog(activity, "Привязка по элементам", true)
            return
        }
        val points = newTargets.size
        // Only 2, 3 or 4 targets are accepted; the dialog text asks for points at least 1.5 m
        // apart, but nothing here checks that distance.
        if (points !in 2..4) {
            ArSessionHelper.showErrorDialog(
                activity,
                "Привязка по элементам",
                "Отметьте долгим нажатием характерную точку на двух–четырёх элементах модели: угол, край проёма, основание колонны или ступень. Между крайними опорами — от 1,5 м."
            )
            return
        }
        active = true
        started = true
        targets = newTargets
        targetIndex = 0
        processing = false
        settling = false
        retryCount = 0
        holdStartTime = 0L
        logger("element alignment start targets=${newTargets.size}")
        // Callbacks created below capture this value, so any left from an earlier run fail
        // isSessionCurrent.
        val session = sessionId.incrementAndGet()

        val rootView = activity.findViewById<View>(R.id.gl_surface_view).parent as ConstraintLayout
        // The crosshair is added first so that getChildAt(0) in showAnchorPrompt finds it.
        val modalLayout = RotatedElementLayout(this, activity)
        modalLayout.addView(CrosshairView(this, activity), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                val d = activity.resources.displayMetrics.density
                setColor(0xF2F8F9FB.toInt())
                cornerRadius = 14f * d
                setStroke(d.toInt().coerceAtLeast(1), 0xFFDFE3E8.toInt())
            }
            setPadding(toPixels(16), toPixels(14), toPixels(16), toPixels(12))
        }
        val status = TextView(activity).apply {
            textSize = 14f
            setTextColor(0xFF202329.toInt())
            typeface = requireNotNull(ResourcesCompat.getFont(activity, R.font.inter_semibold))
        }
        statusText = status
        panel.addView(status, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // The primary button starts in its searching state; showAnchorPrompt attaches its click
        // listener.
        primaryButton = createButton("Поиск поверхности…").also { button ->
            panel.addView(button, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, toPixels(48)
            ).apply { topMargin = toPixels(10) })
        }
        // Hidden until a point has been taken; its listener uses kind 0, while the cancel row uses
        // kind 1.
        repeatButton = createButton("Повторить измерения").apply {
            backgroundTintList = ColorStateList.valueOf(0xFFF4F5F7.toInt())
            setTextColor(0xFF202329.toInt())
            visibility = View.GONE
            setOnClickListener(MeasureClickListener(this@ElementAlignmentController, 0))
            panel.addView(this, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, toPixels(48)
            ))
        }
        panel.addView(TextView(activity).apply {
            text = "Отмена"
            textSize = 14f
            setTextColor(0xFF202329.toInt())
            gravity = Gravity.CENTER
            minHeight = toPixels(44)
            isFocusable = true
            setOnClickListener(MeasureClickListener(this@ElementAlignmentController, 1))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, toPixels(44)
        ))

        modalLayout.addView(panel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        ).apply { setMargins(toPixels(12), 0, toPixels(12), toPixels(24)) })
        overlayView = modalLayout

        // A 0×0 size with all four sides constrained to the GL view makes the overlay match that
        // view's bounds.
        rootView.addView(modalLayout, ConstraintLayout.LayoutParams(0, 0).apply {
            startToStart = R.id.gl_surface_view
            endToEnd = R.id.gl_surface_view
            topToTop = R.id.gl_surface_view
            bottomToBottom = R.id.gl_surface_view
        })
        // Index 0 is passed explicitly and agrees with the targetIndex reset above.
        showAnchorPrompt(index = 0)
        // Passes a DepthProbeTask bound to this session to hitSnapshot; stopAlignment later passes
        // a ProbeAction to the same callback.
        hitSnapshot(DepthProbeTask(this, session, 4))
    }

    /**
     * Each new AR frame, on the GL thread. While a point is prompted, "Снять опорную точку" is
     * offered as long as depth shows a surface under the crosshair. Once it is pressed, the depth
     * samples of the following frames are kept around an anchor at the first one's centre; a full
     * buffer of them takes the point. Then the next point is prompted, or after the last one the
     * alignment is solved.
     */
    fun onFrame(frame: Frame, viewWidth: Int, viewHeight: Int) {
        val session = sessionId.get()
        // Frames from a stale session, or arriving when neither prompting nor armed, are ignored.
        if (!isSessionCurrent(session) || (!prompting && lastSampleTime == 0L)) return
        val sample = SupportUtils.captureDepthSample(frame, viewWidth, viewHeight)
        if (prompting) {
            // The UI is updated only when surface presence flips, not on every frame.
            if (settling != (sample != null)) {
                settling = sample != null
                runOnUiThread(session, ProbeAction(this, 2))
            }
            return
        }
        if (sample == null) return
        val pointAnchor = anchor ?: (poseSnapshot() as Session).createAnchor(Pose.makeTranslation(sample.centre)).also { anchor = it }
        // Samples are stored in the anchor's local frame, so the later conversion in
        // captureAlignment goes through the anchor's current pose.
        val toAnchor = pointAnchor.pose.inverse()
        pendingSamples.add(TimedSample(sample.timestamp, toAnchor.transformPoint(sample.centre),
            ArrayList(sample.points.map { toAnchor.transformPoint(it as FloatArray) })))
        if (pendingSamples.items.size < pendingSamples.capacity) return
        val taken = pendingSamples.items.map { it as TimedSample }
        // Per-axis mean of the five centres, e.g. x values 0.10, 0.12, 0.11, 0.09 and 0.13 average
        // to 0.11.
        val centre = FloatArray(3) { axis -> taken.map { it.centre[axis] }.average().toFloat() }
        samples.add(Measurement(pointAnchor, centre, ArrayList(taken.flatMap { it.points })))
        // The point keeps its anchor; clearing ends this point's samples and its deadline.
        anchor = null
        clearAnchor()
        targetIndex++
        if (targetIndex < targets.size) runOnUiThread(session, ProbeAction(this, 5)) else captureAlignment(session, false)
    }

    fun cancelCapture(reason: String, session: Int) {
        // Drops the current point's anchor and samples, then posts the reason to the UI under this
        // session.
        logger("element alignment capture rejected: $reason")
        clearAnchor()
        runOnUiThread(session, DragCommand(this, 5, reason))
    }

    fun showResult(message: String, approximate: Boolean) {
        // Ends prompting. In approximate mode the primary button becomes "Примерно по точкам" and
        // the repeat button is shown beside it.
        prompting = false
        settling = false
        statusText?.text = message
        primaryButton?.apply {
            text = if (approximate) "Примерно по точкам" else "Повторить измерения"
            isEnabled = true
            alpha = 1f
            setOnClickListener(ClickHandler(approximate, this@ElementAlignmentController, this))
        }
        repeatButton?.visibility = if (approximate) View.VISIBLE else View.GONE
    }

    fun isSessionCurrent(session: Int): Boolean =
        active && session == sessionId.get() && !activity.isDestroyed

    /** Переводит снятые якоря в мировые координаты и решает привязку в фоновом потоке. */
    fun captureAlignment(session: Int, approximate: Boolean) {
        // If any taken anchor has lost tracking, a notice is posted and nothing is solved.
        if (samples.any { it.anchor.trackingState != TrackingState.TRACKING }) {
            runOnUiThread(session, ProbeAction(this, 1))
            return
        }
        // Poses are read once on the calling thread, and the solver receives copied lists of
        // values derived from them rather than the live poses.
        val poses = samples.map { it.anchor.pose }
        val worldPoints = samples.mapIndexed { index, sample ->
            sample.points.map { point ->
                val world = poses[index].transformPoint(point as FloatArray)
                Vector3(world[0], world[1], world[2])
            }
        }
        val worldCentres = samples.mapIndexed { index, sample ->
            val world = poses[index].transformPoint(sample.centre)
            Vector3(world[0], world[1], world[2])
        }
        val poseMatrices = poses.map { pose -> FloatArray(16).also { pose.toMatrix(it, 0) } }
        val localCentres = samples.map { it.centre.copyOf(3) }
        val targetSnapshot = targets.toList()
        // The flags change before the UI post and the submit, so a frame arriving meanwhile sees
        // neither prompting nor settling.
        processing = true
        prompting = false
        settling = false
        runOnUiThread(session, ApplyStateCallback(this, approximate, 0))
        captureTask = executor.submit(
            AlignmentSolver(
                targetSnapshot, approximate, ArrayList(worldCentres), this,
                ArrayList(poseMatrices), ArrayList(localCentres), ArrayList(worldPoints), session
            )
        )
    }

    fun stopAlignment() {
        // Does nothing when not running. Incrementing the session before removing views
        // invalidates callbacks that are already queued.
        if (!active) return
        active = false
        started = false
        prompting = false
        settling = false
        sessionId.incrementAndGet()
        captureTask?.cancel(true)
        captureTask = null
        overlayView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        overlayView = null
        statusText = null
        primaryButton = null
        repeatButton = null
        hitSnapshot(ProbeAction(this, 0))
    }

    fun runOnUiThread(session: Int, action: () -> Any?) {
        // Wraps the action with its session before posting it to the UI thread.
        activity.runOnUiThread(TaskRunnable(this, session, action, 1))
    }

    // ---- Names the Java helpers (DepthProbeTask, ProbeAction, PreviewTask, DragCommand) use.

    /** The model-matrix sink (the placement's anchor matrix; null resets the model settings). */
    @JvmField
    val depthSource: ArPlacementCallback = depthSnapshot

    /** Offers a solved model matrix to the placement; returns whether it was taken. */
    @JvmField
    val anchorSource: ArPlacementCallback = anchorFactory

    /** Index of the reference point being taken (Java callers read it through a getter). */
    fun getTargetIndex(): Int = targetIndex

    fun getActivity(): AppCompatActivity = activity

    fun setProcessing(value: Boolean) {
        // Lets the Java helpers clear the flag once the solver has finished.
        processing = value
    }

    /** Solves the alignment from the points taken so far (see captureAlignment). */
    fun finishCapture(session: Int, approximate: Boolean) = captureAlignment(session, approximate)

    /** Drops the current capture and shows the reason (see cancelCapture). */
    fun rejectCapture(reason: String, session: Int) = cancelCapture(reason, session)

    override fun close() {
        // After shutdownNow the executor rejects new tasks, so a later captureAlignment submit
        // would fail.
        stopAlignment()
        executor.shutdownNow()
    }
}
