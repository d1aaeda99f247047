/*
 * Immutable value holding three clock readings: a trusted time in seconds, an elapsed time in
 * milliseconds and a boot count. LicenseStore compares a stored checkpoint with a newer one to
 * decide whether to rewrite the saved record. equals and hashCode cover all three fields, so
 * records whose checkpoints differ in any one of them are not equal.
 */
package app.license;

/** Clock checkpoint stored with a license record: trusted time, elapsed time and boot count. */
public final class LicenseCheckpoint {
    /**
     * LicenseStore.loadRecord accepts only values from 1 up to but not including 10000000000.
     */
    public final long trustedSeconds;
    public final long elapsedMillis;
    /**
     * loadRecord accepts -1 and above, so -1 is a valid stored value.
     */
    public final int bootCount;

    public LicenseCheckpoint(
            final long trustedSeconds,
            final long elapsedMillis,
            final int bootCount) {
        this.trustedSeconds = trustedSeconds;
        this.elapsedMillis = elapsedMillis;
        this.bootCount = bootCount;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseCheckpoint)) {
            return false;
        }
        final LicenseCheckpoint checkpoint = (LicenseCheckpoint) other;
        if (trustedSeconds != checkpoint.trustedSeconds) {
            return false;
        }
        if (elapsedMillis != checkpoint.elapsedMillis) {
            return false;
        }
        return bootCount == checkpoint.bootCount;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination, in field order, to match equals.
        int result = Long.hashCode(trustedSeconds);
        result = result * 31 + Long.hashCode(elapsedMillis);
        return result * 31 + Integer.hashCode(bootCount);
    }

    @Override
    public final String toString() {
        return "LicenseCheckpoint(trustedSeconds=" + trustedSeconds + ", elapsedMillis=" + elapsedMillis
                + ", bootCount=" + bootCount + ")";
    }
}
