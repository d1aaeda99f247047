package com.example.bim_inspector.licensing

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.license.LicenseManager
import app.license.refreshLicense
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** Periodic licence refresh ("bim-license-refresh-v2", scheduled by SupportUtils.scheduleLicenseRefresh). */
class LicenseRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val manager = LicenseManager(applicationContext)
        if (!manager.hasStoredKey()) return Result.success()
        return try {
            // Not forced: the first run right after an activation falls in its one-minute
            // throttle and sends nothing.
            manager.refreshLicense(false)
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // No connection or timeout: try again with the 30-minute backoff.
            Result.retry()
        } catch (e: Exception) {
            // A refusal from the server is already applied by refreshLicense; the next period
            // tries again.
            Result.success()
        }
    }
}
