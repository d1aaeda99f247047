/*
 * Reads the current licence status through the private getters below and formats its expires value
 * with expirationLabel on the IO dispatcher.
 */
package com.example.bim_inspector.ui

import app.license.LicenseManager
import app.license.LicenseState
import app.license.expirationLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LicenseManager.launchScope() {
    withContext(Dispatchers.IO) {
        expirationLabel(lastState.exp)
    }
}

/**
 * Calls getLicenseStatus on every read instead of holding a stored state.
 */
private val LicenseManager.lastState: LicenseState
    get() = getLicenseStatus()

private val LicenseState.exp: Long
    get() = expires
