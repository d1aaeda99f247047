/*
 * Checked exception carrying a code string alongside the message passed to Exception.
 */
package app.license;

import androidx.annotation.NonNull;

public final class LicenseException extends Exception {
    public final @NonNull String code;

    public LicenseException(
            @NonNull final String code,
            @NonNull final String message) {
        super(message);
        this.code = code;
    }
}
