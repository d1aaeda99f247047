package com.example.bim_inspector.ui;

import app.license.LicenseManager;
import app.license.LicenseState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The licence status the gates read: an active professional plan, set by the test itself (no key or token is made). */
@Implements(LicenseManager.class)
public class ProLicence {
    @Implementation
    protected LicenseState getLicenseStatus() {
        return new LicenseState("professional", 4_000_000_000L, 4_000_000_000L, true, "", 0L);
    }
}
