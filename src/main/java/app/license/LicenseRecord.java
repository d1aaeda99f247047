/*
 * Immutable value pairing a license token with the clock checkpoint saved alongside it and a flag
 * saying the server reported the license expired. LicenseStore writes it to JSON and reads it
 * back. copy derives changed records by bit mask instead of setters. equals compares token and
 * clock with Intrinsics.areEqual, which also treats two nulls as equal, and compares the flag
 * directly.
 */
package app.license;

import kotlin.jvm.internal.Intrinsics;

/** Stored license token together with its clock checkpoint. */
public final class LicenseRecord {
    public final String token;
    public final LicenseCheckpoint clock;
    public final boolean expiredOnServer;

    public LicenseRecord(
            final String token,
            final LicenseCheckpoint clock,
            final boolean expiredOnServer) {
        this.token = token;
        this.clock = clock;
        this.expiredOnServer = expiredOnServer;
    }

    /**
     * Copies {@code record} keeping its token. Mask bit 2 keeps the record's clock;
     * mask bit 4 keeps its server-expiry flag, otherwise the flag is set.
     */
    public static LicenseRecord copy(
            final LicenseRecord record,
            LicenseCheckpoint clock,
            final int mask) {
        final String token = record.token;
        // Bit 2 set discards the clock argument in favour of the record's own clock.
        if ((mask & 2) != 0) {
            clock = record.clock;
        }
        // Example: LicenseStore passes mask 5 (bits 1 and 4), so the new clock is used and the
        // stored flag is kept. Mask 2 would keep the old clock but force the flag to true.
        final boolean expiredOnServer = (mask & 4) != 0 ? record.expiredOnServer : true;
        return new LicenseRecord(token, clock, expiredOnServer);
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LicenseRecord)) {
            return false;
        }
        final LicenseRecord record = (LicenseRecord) other;
        if (!Intrinsics.areEqual(token, record.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(clock, record.clock)) {
            return false;
        }
        return expiredOnServer == record.expiredOnServer;
    }

    @Override
    public final int hashCode() {
        // Combines token, clock and flag in the same order as equals.
        int result = token.hashCode();
        result = result * 31 + clock.hashCode();
        return result * 31 + Boolean.hashCode(expiredOnServer);
    }

    @Override
    public final String toString() {
        return "LicenseRecord(token=" + token + ", clock=" + clock + ", expiredOnServer=" + expiredOnServer + ")";
    }
}
