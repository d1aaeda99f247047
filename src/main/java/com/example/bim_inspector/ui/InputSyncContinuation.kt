package com.example.bim_inspector.ui

import app.license.LicenseManager
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The request of the key-activation dialog for SettingsFragment.startLicenseSync: true once the
 * key is activated, false when the activation fails (wrong key, no connection), so the failure
 * reaches onError instead of ending the coroutine.
 */
internal suspend fun LicenseManager.syncInput(value: String, input: TextInputEditText): Boolean {
    // Read the view's text before leaving the caller's thread, since views belong to the main
    // thread.
    val text = input.text.toString()
    try {
    withContext(Dispatchers.IO) {
        activate(value, text)
    }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return false
    }
    return true
}
