package app.license;

import android.content.Context;

import app.support.AppUtils;

/** Persists the license record as JSON in {@link KeyStorage}. */
public final class LicenseStore {
    /**
     * Static, so every LicenseStore shares it, and the read-check-write in refreshIfStale cannot
     * interleave with a save from another instance.
     */
    public static final Object lock = new Object();
    public final KeyStorage storage;

    public LicenseStore(final Context context, final boolean debuggable) {
        storage = new KeyStorage(context, debuggable);
    }

    /** Stores {@code now} as the clock of the saved record when it still holds the same token. */
    public final void refreshIfStale(final LicenseRecord record, final LicenseCheckpoint now) {
        synchronized (lock) {
            // Stale after at least 60 trusted seconds or a boot count change. For example, 100 →
            // 159 is fresh and 100 → 160 is stale; a clock that moved backwards on the same boot
            // stays fresh.
            final boolean stale = now.trustedSeconds - record.clock.trustedSeconds >= 60L
                    || now.bootCount != record.clock.bootCount;
            if (!stale) {
                return;
            }
            // Reloads under the lock so that a record replaced by a different token since the
            // caller read it is left alone.
            final LicenseRecord current = loadRecord();
            if (current == null || !e6.j.a(current.token, record.token)) {
                return;
            }
            // Mask 5 keeps the stored server-expiry flag and takes now as the clock.
            saveRecord(LicenseRecord.copy(current, now, 5));
        }
    }

    /** Returns the saved record, or {@code null} when none is stored or it fails validation. */
    public final LicenseRecord loadRecord() {
        synchronized (lock) {
            final String content = storage.read();
            if (content == null) {
                return null;
            }
            try {
                final h4.i json = AppUtils.parseJsonString(content).c();
                // Only version 2 records load; any other version reads as no record.
                if (json.h("v").b() != 2) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final String token = json.h("token").f();
                // The token must be 1 to 16384 characters long.
                if (token.length() < 1 || token.length() >= 16385) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final LicenseCheckpoint clock =
                        new LicenseCheckpoint(json.h("trusted").e(), json.h("elapsed").e(), json.h("boot").b());
                // trustedSeconds must be 1 to 9999999999 and elapsedMillis must not be negative; a
                // boot count of -1 is accepted, but lower values are not.
                if (clock.trustedSeconds < 1L || clock.trustedSeconds >= 10000000000L
                        || clock.elapsedMillis < 0L || clock.bootCount < -1) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Records without expired_on_server load with the flag false.
                final h4.f_2 expired = json.h("expired_on_server");
                return new LicenseRecord(token, clock, expired != null ? expired.a() : false);
            } catch (final Throwable throwable) {
                return null;
            }
        }
    }

    public final void saveRecord(final LicenseRecord record) {
        synchronized (lock) {
            final h4.i json = new h4.i();
            // Writes version 2 with the same keys that loadRecord reads, so the two methods must
            // change together.
            json.g("v", 2);
            final h4.f_2 token = record.token != null ? new h4.k_2(record.token) : h4.h_2.b;
            json.b.put("token", token);
            json.g("trusted", record.clock.trustedSeconds);
            json.g("elapsed", record.clock.elapsedMillis);
            json.g("boot", record.clock.bootCount);
            json.b.put("expired_on_server", new h4.k_2(Boolean.valueOf(record.expiredOnServer)));
            storage.write(json.toString());
        }
    }
}
