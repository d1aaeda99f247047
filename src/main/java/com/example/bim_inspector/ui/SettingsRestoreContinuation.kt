/*
 * Forces a licence refresh through a new LicenseManager built for the fragment's context. It then
 * refreshes the preference states if the fragment is still attached, even when the refresh throws.
 * Cancellation is rethrown.
 */
package com.example.bim_inspector.ui

import app.license.LicenseManager
import app.license.refreshLicense
import com.example.bim_inspector.ui.SettingsActivity.SettingsFragment
import java.util.concurrent.CancellationException

internal suspend fun SettingsFragment.restoreLicenseState() {
    try {
        LicenseManager(requireContext()).refreshLicense(force = true)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Failures are ignored; the preferences are refreshed below anyway.
    }
    if (isAdded) refreshPreferenceStates()
}
