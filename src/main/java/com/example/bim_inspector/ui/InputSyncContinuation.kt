package com.example.bim_inspector.ui

import app.license.LicenseManager
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The request of the key-activation dialog for SettingsFragment.startLicenseSync: true once the
 * key is activated. A failure (wrong key, refusal, no connection) is thrown on, so that
 * startLicenseSync hands the error itself to onError (seat errors) or shows its message.
 */
internal suspend fun LicenseManager.syncInput(value: String, input: TextInputEditText): Boolean {
    // Read the view's text before leaving the caller's thread, since views belong to the main
    // thread.
    val text = input.text.toString()
    withContext(Dispatchers.IO) {
        activate(value, text)
    }
    return true
}
