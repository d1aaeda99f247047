/*
 * Builds a rounded, scrollable overlay card on the activity's content root and switches it between
 * a save prompt, a recording countdown and a restore screen with a progress bar. showMessage
 * resets the shared view state, and the save and restore prompts call it before they turn on their
 * own controls. savingMode, rotation and overlayVisible feed layoutPanel, which sizes, rotates and
 * shifts the card; layout listeners on the root and the column run it again. updateProgress writes
 * only while progressActive is set, and showRestorePrompt turns that flag on after its showMessage
 * call.
 */
package app.ar3

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.license.LicenseManager
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.ARPlacementActivity
import scene.PlacementMode
import androidx.appcompat.widget.AppCompatButton

/**
 * Плашка AR для сохранения и восстановления места:
 * — сохранение: обзор 30 с + «Записать место» + «Продолжить без сохранения».
 * — запись: обратный отсчёт и кнопка «Отмена».
 * — восстановление: прогресс-бар со статусом отслеживания и «Новая сессия».
 */
internal class PlacementSavePanel(
    @JvmField val activity: ARPlacementActivity,
    private val beginSaving: () -> Unit,
    private val cancelSaving: () -> Unit,
    private val onContinueWithoutSave: () -> Unit,
    private val onRestartScene: () -> Unit,
) {
    /**
     * dp() multiplies by this factor and truncates the result, so with density 2.75, dp(18) gives
     * 49 rather than 49.5.
     */
    private val density = activity.resources.displayMetrics.density
    /**
     * The panel is added to this view, and its width and height are the bounds that layoutPanel
     * fits the panel into.
     */
    private val contentRoot = activity.findViewById<FrameLayout>(android.R.id.content)

    /** Показывать ли плашку */
    private var overlayVisible = true

    /** Угол поворота плашки в градусах */
    var rotation = 0f

    /**
     * Set to true only by showSavingState and cleared by showMessage. It selects the narrow 310 dp
     * width and the lift in layoutPanel, and it lets hide's end action set the panel to GONE.
     */
    private var savingMode = false
    /**
     * This flag gates updateProgress. Only showRestorePrompt sets it; hide, showSavingState and
     * showMessage clear it.
     */
    @JvmField var progressActive = false
    /**
     * Holds the last value written by updateProgress, already clamped to 0..35.
     */
    @JvmField var progressValue = 0

    /**
     * Holds every child view in the order the init block adds them; a change in its size triggers
     * layoutPanel.
     */
    private val column =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
        }

    /**
     * A ScrollView, so content taller than the maxHeight set by layoutPanel can still be scrolled;
     * it stays GONE until a show method runs.
     */
    @JvmField val panel =
        ScrollView(activity).apply {
            background =
                GradientDrawable().apply {
                    setColor(0xF2F8F9FB.toInt())
                    cornerRadius = dp(12).toFloat()
                    setStroke(dp(1), 0xFFDFE3E8.toInt())
                }
            // Clips the children to the rounded outline of the background drawable.
            clipToOutline = true
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }

    private val titleView =
        TextView(activity).apply {
            textSize = 17f
            setTextColor(0xFF202329.toInt())
            typeface = ArSessionHelper.typefaceForWeight(context, 600)
        }

    private val messageView =
        TextView(activity).apply {
            textSize = 13f
            typeface = ArSessionHelper.typefaceForWeight(context, 400)
            setTextColor(0xFF67717D.toInt())
            setLineSpacing(dp(2).toFloat(), 1f)
        }

    private val progressBar =
        ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Matches the 0..35 clamp in updateProgress and the "из 35 с" label.
            max = 35
            isIndeterminate = false
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(0xFF6D36D9.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0x3352657D)
        }

    private val statusView =
        TextView(activity).apply {
            textSize = 12f
            setTextColor(0xFF67717D.toInt())
            visibility = View.GONE
        }

    /**
     * showSavePrompt gives this button its text, background, icon and listener; showMessage puts
     * back the plain background and removes the icon.
     */
    @JvmField val placeButton =
        AppCompatButton(activity, null).apply {
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.WHITE)
            backgroundTintList = null
            setBackgroundResource(R.drawable.converter_button_bg)
            minimumHeight = dp(48)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setSingleLine(false)
        }

    /**
     * Only showSavePrompt makes this view visible; showMessage rewrites its text and listener each
     * time.
     */
    @JvmField val continueWithoutSaveView =
        TextView(activity).apply {
            text = "Продолжить без сохранения"
            textSize = 14f
            setTextColor(0xFF6D36D9.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(12), dp(6), dp(8))
            setOnClickListener { onContinueWithoutSave() }
            visibility = View.GONE
        }

    /** «Отмена» — видна во время записи места */
    private val cancelButton =
        AppCompatButton(activity, null).apply {
            text = "Отмена"
            isAllCaps = false
            textSize = 14f
            setTextColor(0xFF202329.toInt())
            backgroundTintList = null
            supportBackgroundTintList = null
            background =
                GradientDrawable().apply {
                    setColor(0x99FFFFFF.toInt())
                    setStroke(dp(1), 0xFFDFE3E8.toInt())
                    cornerRadius = dp(14).toFloat()
                }
            elevation = 0f
            stateListAnimator = null
            minimumHeight = dp(48)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            visibility = View.GONE
            contentDescription = "Отменить текущую запись места"
            setOnClickListener {
                // Disabling the button before the callback stops repeated taps from calling
                // cancelSaving twice; showSavingState enables it again.
                isEnabled = false
                cancelSaving()
            }
        }

    @JvmField val newSessionButton =
        AppCompatButton(activity, null).apply {
            text = "Новая сессия"
            isAllCaps = false
            textSize = 14f
            setTextColor(0xFF202329.toInt())
            backgroundTintList = null
            background =
                GradientDrawable().apply {
                    setColor(0x99FFFFFF.toInt())
                    setStroke(dp(1), 0xFFDFE3E8.toInt())
                    cornerRadius = dp(16).toFloat()
                }
            elevation = 0f
            stateListAnimator = null
            minimumHeight = dp(48)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setSingleLine(false)
            setOnClickListener { onRestartScene() }
            visibility = View.GONE
        }

    @JvmField val homeView =
        TextView(activity).apply {
            text = "На главную"
            textSize = 14f
            setTextColor(0xFF6D36D9.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(6), dp(12), dp(6), dp(8))
            minimumHeight = dp(48)
            setOnClickListener { activity.navigateHome() }
            visibility = View.GONE
        }

    /** Текущий режим привязки, отображается в строке статуса */
    @JvmField var mode: PlacementMode = PlacementMode.LOOK_AROUND

    /** The save action of the prompt (ActionClickListener kind 13): starts recording the place. */
    @JvmField val onSave: () -> Unit = beginSaving

    /**
     * The place-memory actions behind the panel's buttons, as ActionClickListener2 reaches them:
     * save() records the place, clearSaved() leaves the saved place for a new session, restore()
     * searches for the saved place again.
     */
    inner class PlaceMemory {
        /** Same as the prompt's «Записать место»: the activity starts the capture. */
        fun save() = beginSaving()

        /** «Новая сессия»: the files of the saved place stay; only this session drops it. */
        fun clearSaved() = onRestartScene()

        /**
         * «Попробовать ещё раз»: the scene session searches again from a new generation. Without
         * PRO access or once the session is closed restartSession does nothing, and the panel then
         * stays as it is.
         */
        fun restore() {
            // With no cloud session the method returns at once, so neither the session nor the
            // panel changes.
            val session = activity.cloudSession ?: return
            session.restartSession()
            // showRestorePrompt resets the progress to 0 and the mode to LOOK_AROUND, so a new
            // search starts from an empty bar.
            if (!session.isPassive()) showRestorePrompt()
        }
    }

    /**
     * All three fields hold the same PlaceMemory instance, so each name reaches the same actions.
     */
    @JvmField val tracker = PlaceMemory()
    @JvmField val placementStore = tracker
    @JvmField val sessionStore = tracker

    /**
     * The order of addView calls sets the top-to-bottom order: title, message, progress, status,
     * cancel, place, new session, home and continue.
     */
    init {
        column.addView(titleView)

        column.addView(
            messageView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(7) },
        )
        column.addView(
            progressBar,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(4),
            ).apply { topMargin = dp(14) },
        )
        column.addView(
            statusView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) },
        )
        column.addView(
            cancelButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        column.addView(
            placeButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) },
        )
        column.addView(
            newSessionButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) },
        )
        column.addView(
            homeView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        column.addView(
            continueWithoutSaveView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(16) },
        )

        // The initial 320 dp width is only a starting value, because layoutPanel replaces both
        // width and height once the root has a size.
        contentRoot.addView(
            panel,
            FrameLayout.LayoutParams(
                dp(320),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // setOverlayVisible leaves a GONE panel as it is, so only a show method brings the panel
        // up.
        panel.visibility = View.GONE
        // Both listeners rerun layoutPanel: the root one reacts to changes in screen size, and the
        // column one reacts to content that changes height.
        contentRoot.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutPanel() }
        column.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutPanel() }
    }

    fun setOverlayVisible(visible: Boolean) {
        overlayVisible = visible
        // Only a panel that is already on screen toggles between VISIBLE and INVISIBLE; the stored
        // flag is applied the next time showMessage or showSavingState shows the panel.
        if (panel.visibility != View.GONE) {
            panel.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun dp(value: Int): Int = (value * density).toInt()

    fun hide() {
        progressActive = false
        cancelButton.visibility = View.GONE
        // Cancelling first stops an earlier animation from running its end action after this fade.
        panel.animate().cancel()
        panel
            .animate()
            .alpha(0f)
            .setStartDelay(0L)
            .setDuration(350L)
            .withEndAction {
                // Outside saving mode the panel stays in the layout at alpha 0, so a later show
                // method only has to restore its alpha.
                if (savingMode) panel.visibility = View.GONE
            }.start()
    }

    fun layoutPanel() {
        // Folds the rotation into 0..180. For example, -90 and 270 both give 90, which counts as
        // landscape, while 180 gives 0, which counts as portrait.
        val normalized = (kotlin.math.abs(rotation) % 180f)
        val landscape = normalized > 45f
        // When the panel is turned by 90 degrees, its width lies along the root's height, so the
        // long side is read from the other axis.
        val usableLong = if (landscape) contentRoot.height else contentRoot.width
        // The root has not been laid out yet; the listeners call this method again once it has a
        // size.
        if (usableLong <= 0) return

        val preferredWidth = if (savingMode) 310 else if (landscape) 600 else 440
        // With density 2 on a 1080 px portrait root, dp(440)=880 and 1080-96=984, so the width is
        // 880. On a 700 px root it becomes 604, and it never drops below dp(200).
        val targetWidth = minOf(dp(preferredWidth), usableLong - dp(48)).coerceAtLeast(dp(200))
        val maxHeight = (if (landscape) contentRoot.width else contentRoot.height) - dp(40)
        if (maxHeight <= 0) return

        // Замер ровно под фактическую ширину панели, чтобы перенос текста совпадал с отображением.
        column.measure(
            View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // The height is capped at maxHeight, and the ScrollView scrolls whatever is left over.
        val targetHeight = minOf(column.measuredHeight, maxHeight)
        val lp = panel.layoutParams as FrameLayout.LayoutParams
        // Layout params are assigned only when they change, because each assignment requests a new
        // layout that would fire the listeners again.
        if (lp.width != targetWidth || lp.height != targetHeight) {
            lp.width = targetWidth
            lp.height = targetHeight
            panel.layoutParams = lp
        }
        // The pivot is the centre of the panel, so the rotation keeps it centred by gravity.
        panel.pivotX = targetWidth / 2f
        panel.pivotY = targetHeight / 2f
        panel.rotation = rotation
        val translationYTarget =
            if (savingMode && !landscape) {
                val lift = contentRoot.height * 0.25f
                val raisedTop = (contentRoot.height - targetHeight) / 2f - dp(16)
                -minOf(lift, raisedTop.coerceAtLeast(0f))
            } else {
                0f
            }
        panel.translationY = translationYTarget
        val translationXTarget =
            if (savingMode && landscape) {
                val sign = if (rotation > 0f) 1f else -1f
                val lift = contentRoot.width * 0.22f
                val raisedLeft = (contentRoot.width - targetHeight) / 2f - dp(16)
                minOf(lift, raisedLeft.coerceAtLeast(0f)) * sign
            } else {
                0f
            }
        panel.translationX = translationXTarget
    }

    // ---------- РЕЖИМ СОХРАНЕНИЯ ----------

    /** Проверяет лицензию для гейта AR-фич. Если не Pro — показывает диалог и возвращает false */
    fun checkAvailable(feature: String): Boolean {
        // A new LicenseManager is created on every call, and the result is true only when the
        // status reports active.
        if (LicenseManager(activity).getLicenseStatus().active) return true
        ModelAxisDialogs.showProFeatureDialog(activity, feature, true)
        return false
    }

    /** Показывает шаг 1: «Сохранить место». Если не Pro — показывает диалог вместо обзора */
    fun showSavePrompt() {
        // On a refused license the method returns before any view changes, so the panel keeps its
        // previous state.
        if (!checkAvailable("Сохранение места")) return

        // showMessage must come first, because it resets the place button's background and icon,
        // which the lines below then set again.
        showMessage(
            title = "Сохранить место",
            message = "Обзор участка · 30 с\nСнимите угол стен и пол рядом с точкой привязки. Плавно смещайте устройство на 30–50 см, удерживая эти детали в кадре.",
        )
        placeButton.visibility = View.VISIBLE
        placeButton.text = "Записать место"
        placeButton.setBackgroundResource(R.drawable.scene_record_button_bg)
        placeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_record_place, 0, 0, 0)
        placeButton.compoundDrawablePadding = dp(10)
        placeButton.setOnClickListener { beginSaving() }
        continueWithoutSaveView.visibility = View.VISIBLE
        layoutPanel()
    }

    /** Включает режим записи с обратным отсчётом; при нуле скрывает плашку */
    fun showSavingState(remainingSeconds: Int) {
        // A value of zero fades the panel out. A preceding countdown call has set savingMode, so
        // hide's end action then sets the panel to GONE.
        if (remainingSeconds == 0) {
            hide()
            return
        }

        // Stops a running fade so its end action cannot hide the panel again after it reappears,
        // and restores full opacity.
        panel.animate().cancel()
        panel.alpha = 1f
        panel.visibility = if (overlayVisible) View.VISIBLE else View.INVISIBLE

        savingMode = true
        progressActive = false
        progressBar.visibility = View.GONE
        statusView.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        cancelButton.isEnabled = true

        titleView.text = "Сохраняем место · $remainingSeconds с"
        messageView.visibility = View.GONE
        placeButton.visibility = View.GONE
        continueWithoutSaveView.visibility = View.GONE
        newSessionButton.visibility = View.GONE
        homeView.visibility = View.GONE

        layoutPanel()
    }

    /** Обновляет прогресс и статус внутри панели */
    fun updateProgress(elapsedSeconds: Int) {
        // Outside the restore screen, calls do nothing and progressValue is left unchanged.
        if (!progressActive) return
        // For example, 40 becomes 35 and -3 becomes 0.
        val p = elapsedSeconds.coerceIn(0, 35)
        progressValue = p
        progressBar.progress = p
        val statusText =
            when (mode) {
                PlacementMode.LOOK_AROUND -> "Поиск"
                PlacementMode.SEARCHING -> "Есть совпадения — плавно сместите устройство"
                PlacementMode.CONFIRMING -> "Подтверждаем положение — двигайтесь плавно"
                PlacementMode.UNSTABLE -> "Положение нестабильно — осмотрите соседние детали"
                PlacementMode.RESTORE_READY -> "Ожидаем отслеживание камеры"
                PlacementMode.MOVE -> "Плавно сместите устройство"
            }
        // For example, SEARCHING with 12 shows "Есть совпадения — плавно сместите устройство · 12
        // из 35 с".
        statusView.text = "$statusText · $p из 35 с"
    }

    /** Показывает экран восстановления сохранённого места */
    fun showRestorePrompt() {
        showMessage(
            title = "Восстанавливаем место",
            message = "Наведите камеру на сохранённый участок и плавно сместите устройство на 20–30 см.",
        )
        // This line comes after showMessage, which clears the flag; otherwise the
        // updateProgress(0) call below would return early.
        progressActive = true
        mode = PlacementMode.LOOK_AROUND
        (panel.background as GradientDrawable).setColor(0xF2F8F9FB.toInt())

        placeButton.visibility = View.GONE
        newSessionButton.visibility = View.VISIBLE
        newSessionButton.setOnClickListener { onRestartScene() }

        progressBar.visibility = View.VISIBLE
        statusView.visibility = View.VISIBLE

        // Writes the first status, "Поиск · 0 из 35 с", for the mode that was just reset.
        updateProgress(0)
        layoutPanel()
    }

    fun showMessage(
        title: String,
        message: String,
    ) {
        panel.animate().cancel()
        panel.alpha = 1f
        panel.visibility = if (overlayVisible) View.VISIBLE else View.INVISIBLE

        // Clearing saving mode brings back the wider widths in layoutPanel and removes the lift.
        savingMode = false
        progressActive = false
        progressBar.visibility = View.GONE
        statusView.visibility = View.GONE
        cancelButton.visibility = View.GONE
        (panel.background as GradientDrawable).setColor(0xF2F8F9FB.toInt())
        placeButton.setBackgroundResource(R.drawable.converter_button_bg)
        placeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        continueWithoutSaveView.text = "Продолжить без сохранения"
        continueWithoutSaveView.setOnClickListener { onContinueWithoutSave() }

        titleView.text = title
        messageView.text = message
        messageView.visibility = View.VISIBLE

        // The secondary controls are hidden here, and each caller turns on the ones it needs
        // afterwards.
        continueWithoutSaveView.visibility = View.GONE
        newSessionButton.visibility = View.GONE
        homeView.visibility = View.GONE
        // Scrolls back to the top so the new title is visible when earlier content had been
        // scrolled.
        panel.scrollTo(0, 0)
    }
}
