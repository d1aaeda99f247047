/*
 * Runs a licence action for the settings screen and reports the result only while the fragment is
 * still attached. Success calls onSuccess, cancellation is rethrown, and any other exception goes
 * to onError. If onError returns false, a dialog shows the error. The finally step always clears
 * connecting.
 */
package com.example.bim_inspector.ui

import app.license.LicenseManager
import com.example.bim_inspector.ui.SettingsActivity.SettingsFragment
import java.io.IOException
import java.util.concurrent.CancellationException
import app.ar3.ArSessionHelper

internal suspend fun SettingsFragment.runLicenseBlock(
    licenseManager: LicenseManager,
    block: suspend (LicenseManager) -> Unit,
    onSuccess: () -> Unit,
    actionName: String,
    onError: (Throwable) -> Boolean,
) {
    try {
        block(licenseManager)
        if (isAdded) onSuccess()
        if (isAdded) requireContext()
    } catch (e: CancellationException) {
        // Cancellation is caught before the general Exception case so that a cancelled coroutine
        // is never shown as an error.
        throw e
    } catch (e: Exception) {
        if (isAdded && !onError(e)) {
            // An IOException gets a fixed no-connection text. Other exceptions show their own
            // message or a generic fallback.
            val message = if (e is IOException) {
                "Нет связи с сервером. Проверьте интернет и повторите. Действующая офлайн-лицензия сохранена."
            } else {
                e.message ?: "Не удалось выполнить действие."
            }
            ArSessionHelper.showErrorDialog(
                requireActivity(),
                "Лицензия",
                message,
            )
        }
    } finally {
        // Reset the flag and refresh the preferences whatever the outcome.
        connecting = false
        if (isAdded) refreshPreferenceStates()
    }
}
