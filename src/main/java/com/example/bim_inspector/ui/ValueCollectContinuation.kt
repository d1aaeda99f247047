/*
 * Forces a licence refresh by calling refreshLicense with force set to true.
 */
package com.example.bim_inspector.ui

import app.license.LicenseManager
import app.license.refreshLicense

internal suspend fun LicenseManager.collectValue() {
    refreshLicense(force = true)
}
