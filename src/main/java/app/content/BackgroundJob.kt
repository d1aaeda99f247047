/*
 * Suspend helpers for app-start and screen tasks: completing a worker's future, refreshing the
 * licence, reminding about expiry, loading plan geometry and announcing an update. Each licence,
 * plan and update helper rethrows CancellationException before a broad Exception catch, so
 * coroutine cancellation still propagates while other failures are swallowed or shown in a dialog.
 * The expiry reminder and the update snackbar are both throttled through SharedPreferences and
 * shown only while the activity is resumed.
 */
package app.content

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.work.CoroutineWorker
import app.ifc.CancelListener
import app.license.ActionInvoker
import app.license.LicenseManager
import app.license.LicenseRefresher
import app.license.refreshLicense
import app.support.AppUtils
import app.ui.PlanDialogAction
import app.ui.ReminderAction
import app.update.UpdateChecker
import app.update.UpdateNotifier
import app.viewer.ActionClickListener
import app.viewer.ModelLoader
import com.example.bim_inspector.InspectorApplication
import com.example.bim_inspector.MainActivity
import com.example.bim_inspector.ui.ModelPlanActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reaching the worker's internal future needs the suppressed visibility errors; any Throwable from
 * doWork, cancellation included, ends up in the future instead of propagating.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
suspend fun CoroutineWorker.runWorker() {
    val completer = future
    try {
        completer.set(doWork())
    } catch (e: Throwable) {
        completer.setException(e)
    }
}

/**
 * Refreshes only when a key is stored, and clears initialized in every outcome, including
 * cancellation and ignored failures.
 */
suspend fun InspectorApplication.refreshLicenseOnStart() {
    try {
        val manager = LicenseManager(this)
        if (manager.hasStoredKey()) {
            manager.refreshLicense(true)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // ошибки обновления игнорируются
    } finally {
        initialized.set(false)
    }
}

suspend fun MainActivity.refreshLicenseAndRemind() {
    // Обновляем данные лицензии
    try {
        LicenseManager(this).refreshLicense(false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // ошибки обновления игнорируются
    }
    updateLicenseStatus()
    // The refresh and status update always run; only the dialog needs a resumed activity.
    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

    // напоминание: за неделю до окончания — не чаще раза в день,
    // предложим продлить / выбрать новый тариф
    val manager = LicenseManager(this)
    val license = manager.getLicenseStatus()
    val paid = license.hasPaidPlan
    val expiry = license.expires
    if (!paid || !manager.hasStoredKey() || isFinishing) return
    val nowSec = System.currentTimeMillis() / 1000
    // Local year plus day of year, so the key changes at midnight in the default time zone.
    val day = Calendar.getInstance().let {
        "${it.get(Calendar.YEAR)}-${it.get(Calendar.DAY_OF_YEAR)}"
    }
    val prefs = getSharedPreferences("license_reminders", 0)
    val shown = prefs.getString("shown", null)
    val daysLeft = AppUtils.daysLeft(expiry, nowSec)
    // Only 1 to 7 days left qualify, so 0 or 8 returns; the stored marker blocks a second dialog
    // on the same day for the same expiry, while a new expiry value yields a new marker.
    if (daysLeft !in 1L..7L || shown == "$expiry:$day") return
    MaterialAlertDialogBuilder(this).apply {
        setTitle("Лицензия скоро закончится")
        setMessage(
            "До окончания: ${AppUtils.formatDays(AppUtils.daysLeft(expiry, nowSec))}. " +
                "При продлении неиспользованные дни сохраняются, ключ остаётся прежним.")
        setPositiveButton("Продлить", ReminderAction(this@refreshLicenseAndRemind, 0))
        val neutralAction = ReminderAction(this@refreshLicenseAndRemind, 1)
        setNeutralButton("Выбрать тариф", neutralAction)
        setNegativeButton("Позже", null)
    }.show()
    // The marker is written as soon as the dialog is shown, whichever button is pressed later.
    prefs.edit().putString("shown", "$expiry:$day").apply()
}

/**
 * Collects the requests flow until the coroutine is cancelled, which the Nothing return type
 * reflects, with an ActionInvoker built from onEvent as the collector.
 */
suspend fun collectLicenseEvents(onEvent: () -> Unit): Nothing =
    LicenseRefresher.requests.collect(ActionInvoker(onEvent))

suspend fun ModelPlanActivity.loadPlanGeometry() {
    try {
        val geometry = withContext(Dispatchers.Default) {
            // Loading runs on the Default dispatcher; the view updates below run back on the
            // caller's context.
            ModelLoader(this@loadPlanGeometry).load()
        }
        controls.setLoading(true)
        controls.modelView.setGeometry(geometry)
        controls.setLoading(false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any failure clears the preparing state first, then shows the exception message with a
        // back button, while cancelling the dialog goes to CancelListener.
        controls.setLoading(false)
        MaterialAlertDialogBuilder(this).apply {
            setTitle("Не удалось открыть 2D")
            setMessage(e.message)
            setPositiveButton("Назад", PlanDialogAction(this@loadPlanGeometry, 0))
            setOnCancelListener(CancelListener(2, this@loadPlanGeometry))
        }.show()
    }
}

suspend fun UpdateNotifier.checkForUpdate() {
    val store = store

    val result = try {
        // The check runs on the IO dispatcher; any failure other than cancellation becomes null
        // and ends the call silently.
        withContext(Dispatchers.IO) { UpdateChecker(false, store).check() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    if (result == null) return
    val target = result
    // Показываем только версию новее 28, совместимую с устройством по минимальной версии Android
    if (target.versionCode <= 28L || Build.VERSION.SDK_INT < target.minSdk) return

    // ту же версию показываем не чаще раза в 3 дня
    val prefs = store.prefs
    val lastCode = prefs.getLong("last_shown_code", 0L)
    val now = System.currentTimeMillis()
    val last = prefs.getLong("last_shown", 0L)
    // Three days is 259,200,000 ms; a different versionCode shows at once, and if the clock now
    // reads earlier than last the throttle does not apply.
    if (target.versionCode == lastCode && last > 0L && now >= last && now - last < 3 * 24 * 60 * 60 * 1000L) return

    // только когда окно приложения активно
    if (!isActivityResumed() || !activity.hasWindowFocus()) return
    // The snackbar stays for a custom 15000 ms and is kept in prefsHolder.
    prefsHolder = Snackbar.make(
        activity.findViewById(android.R.id.content),
        "Доступна версия ${target.versionName}",
        15000,
    )
        .setAction("Подробнее", ActionClickListener(this, 14, target))
        .setBackgroundTint(-15586493)
        .setTextColor(-1)
        .setActionTextColor(-9384193)
    prefsHolder?.show()
    // The throttle above reads last_shown_code and last_shown from the same prefs.
    store.recordShown(target)
}

/**
 * Shows or clears the plan screen's preparing state (flag, overlay and status text);
 * PlanPanel.updateStatus(false) alone leaves both the flag and the overlay on.
 */
private fun app.ar3.PlanPanel.setLoading(loading: Boolean) {
    preparing = loading
    loadingView.visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
    updateStatus(loading)
}
