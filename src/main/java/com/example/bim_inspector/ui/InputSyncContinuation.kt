package com.example.bim_inspector.ui

import app.license.LicenseManager
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LicenseManager.syncInput(value: String, input: TextInputEditText) {
    // Read the view's text before leaving the caller's thread, since views belong to the main
    // thread.
    val text = input.text.toString()
    withContext(Dispatchers.IO) {
        activate(value, text)
    }
}
