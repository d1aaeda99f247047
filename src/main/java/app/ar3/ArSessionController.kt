package app.ar3

import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import app.license.LicenseManager
import com.example.bim_inspector.R
import com.example.bim_inspector.ui.ARPlacementActivity
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session

class ArSessionController(
    @JvmField val activity: ARPlacementActivity,
    private val provider : ActivityValueProvider,
    private val callback: ArPlacementCallback,
) {
    /*
     *-------- Установка ARCore
     */

    /** `true`, если установка ARCore уже была запрошена через `requestInstall(...)`. */
    private var installRequested: Boolean = false

    /*
     *-------- ARCore Session state
     */

    /** `true` после успешного `session.configure(...)`*/
    private var sessionConfigured: Boolean = false
    /** `true`, если в конфиге включён `Config.DepthMode.AUTOMATIC` */
    @JvmField var depthEnabled: Boolean = false
    /** Текущий статус фонарика */
    @JvmField var flashOn: Boolean = false
    /*
     *-------- Display
     */

    private var displayRotation: Int = 0
    @JvmField var displayWidth: Int = 0
    @JvmField var displayHeight: Int = 0

    @JvmField var arSession: Session? = null

    fun configureSession() {
        arSession?.let { session ->
            try {
                val config = Config(session)
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE)
                config.setLightEstimationMode(Config.LightEstimationMode.DISABLED)
                config.setFocusMode(Config.FocusMode.AUTO)
                // Ищем и горизонтальные, и вертикальные плоскости
                config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL)
                // Депс включается только для PRO-пользователей и только если устройство поддерживает режим.
                if (provider.invoke() as Boolean && LicenseManager(activity).getLicenseStatus().hasProAccess) {
                    if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                        config.depthMode = Config.DepthMode.AUTOMATIC
                        depthEnabled = true
                    } else {
                        config.depthMode = Config.DepthMode.DISABLED
                        depthEnabled = false
                    }
                } else {
                    config.depthMode = Config.DepthMode.DISABLED
                    depthEnabled = false
                }
                // Configure must precede resume. If resume or later steps throw, the catch resets
                // sessionConfigured to false.
                session.configure(config)
                sessionConfigured = true
                session.resume()
                updateDisplayRotation()
                // Skipped while the size is still 0.
                if (displayWidth > 0 && displayHeight > 0) {
                    session.setDisplayGeometry(displayRotation, displayWidth, displayHeight)
                }
            } catch (e: Exception) {
                sessionConfigured = false
            }
        }
    }

    fun ensureArCoreInstalled() {
        try {
            // Only the first call may prompt the user; later calls pass false and report the
            // status of the earlier request.
            when (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                }
                // The session is created only once ARCore reports INSTALLED.
                ArCoreApk.InstallStatus.INSTALLED -> {
                    arSession = Session(activity)
                    configureSession()
                }
            }
        } catch (e: Exception) {
            val message = "Ошибка AR: ${e.message}"
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }

    /**
     * Переключает режим Depth API в живой сессии.
     *
     * Бросает [IllegalStateException], если режим недоступен по лицензии, сессия ещё не создана
     * или устройство не поддерживает Depth API.
     */
    fun setDepthEnabled(enabled: Boolean) {
        if (!enabled) {
            // The session's depth mode is switched off as well, when a session exists.
            val s = arSession
            if (s != null && s.config.depthMode != Config.DepthMode.DISABLED) {
                val c = s.config; c.depthMode = Config.DepthMode.DISABLED; s.configure(c)
            }
            depthEnabled = false; return
        }
        if (!LicenseManager(activity).getLicenseStatus().hasProAccess) {
            throw IllegalStateException("Depth API доступно в PRO")
        }
        val session = arSession ?: throw IllegalStateException("AR ещё запускается")
        if (!session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            throw IllegalStateException("Это устройство не поддерживает Depth API")
        }
        val config = session.config
        // Reconfigures only when the mode actually changes.
        if (config.depthMode != Config.DepthMode.AUTOMATIC) {
            config.depthMode = Config.DepthMode.AUTOMATIC; session.configure(config)
        }
        depthEnabled = true
    }

    /**
     * Resumes or pauses the ARCore session (the AR screen teardown passes false). Without a session
     * nothing happens; ARCore exceptions reach the caller.
     */
    fun setRunning(running: Boolean) {
        val session = arSession ?: return
        if (running) session.resume() else session.pause()
    }

    /**
     * Turns the Depth API on or off where the licence and the device allow it. Unlike
     * [setDepthEnabled] it does not throw; it returns whether depth is now on.
     */
    fun setEnabled(enabled: Boolean): Boolean {
        try {
            setDepthEnabled(enabled)
        } catch (_: IllegalStateException) {
        }
        return depthEnabled
    }

    fun disableFlash() {
        // Выключаем фонарик, если он был включён.
        val session = arSession
        if (flashOn && session != null) {
            try {
                // The flag and icon change only after configure succeeds; on failure flashOn stays
                // true.
                val c = session.config; c.flashMode = Config.FlashMode.OFF; session.configure(c); flashOn = false; callback.invoke(R.drawable.ic_flash_off)
            } catch (_: Exception) {
            }
        }
    }

    /*
     *-------- Display
     */

    private fun updateDisplayRotation() {
        // defaultDisplay is deprecated; the warning is suppressed.
        @Suppress("DEPRECATION")
        displayRotation = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }
}
