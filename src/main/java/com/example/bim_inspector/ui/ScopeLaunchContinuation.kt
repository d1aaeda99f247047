package com.example.bim_inspector.ui

import app.license.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LicenseManager.launchScope() {
    withContext(Dispatchers.IO) {
        // Computed on the IO dispatcher, and the label is not returned.
        expirationLabel(lastState.exp)
    }
}
