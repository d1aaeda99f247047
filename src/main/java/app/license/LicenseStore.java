/*
 * Saves and loads a single LicenseRecord as a versioned JSON object through KeyStorage. loadRecord
 * returns null instead of throwing when nothing is stored or any field fails its checks.
 * refreshIfStale rewrites only the clock of the stored record. Every method holds the static lock,
 * and Java monitors are reentrant, so refreshIfStale can call loadRecord and saveRecord inside its
 * own block. That makes its read-modify-write atomic against other callers in the process.
 */
package app.license;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kotlin.jvm.internal.Intrinsics;

/** Persists the license record as JSON in {@link KeyStorage}. */
public final class LicenseStore {
    /**
     * Static so that separate LicenseStore instances in the process serialize against each other,
     * not just calls on one instance.
     */
    public static final Object lock = new Object();
    public final KeyStorage storage;

    public LicenseStore(final Context context, final boolean debuggable) {
        storage = new KeyStorage(context, debuggable);
    }

    /** Stores {@code now} as the clock of the saved record when it still holds the same token. */
    public final void refreshIfStale(final LicenseRecord record, final LicenseCheckpoint now) {
        synchronized (lock) {
            // Example: stored trusted 1000, same boot count. now 1059 is not stale and returns
            // early, while 1060 is stale. A trusted time that moved backwards counts as stale only
            // if the boot count changed.
            final boolean stale = now.trustedSeconds - record.clock.trustedSeconds >= 60L
                    || now.bootCount != record.clock.bootCount;
            if (!stale) {
                return;
            }
            // Compares against what is stored now, not the passed record, so a token replaced in
            // the meantime is left untouched.
            final LicenseRecord current = loadRecord();
            if (current == null || !Intrinsics.areEqual(current.token, record.token)) {
                return;
            }
            // Mask 5 takes now as the clock and keeps the stored expiredOnServer flag.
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
                final JsonObject json = JsonParser.parseString(content).getAsJsonObject();
                // Gson's get returns null for a missing member, so an absent field ends in an
                // exception caught below, like a wrong version.
                if (json.get("v").getAsInt() != 2) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final String token = json.get("token").getAsString();
                // Token length must be between 1 and 16384 characters.
                if (token.length() < 1 || token.length() >= 16385) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final LicenseCheckpoint clock =
                        new LicenseCheckpoint(json.get("trusted").getAsLong(), json.get("elapsed").getAsLong(), json.get("boot").getAsInt());
                // Range checks: trusted seconds from 1 to 9999999999, elapsed millis at least 0,
                // boot count at least -1.
                if (clock.trustedSeconds < 1L || clock.trustedSeconds >= 10000000000L
                        || clock.elapsedMillis < 0L || clock.bootCount < -1) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A record without expired_on_server loads with the flag false.
                final JsonElement expired = json.get("expired_on_server");
                return new LicenseRecord(token, clock, expired != null ? expired.getAsBoolean() : false);
            } catch (final Throwable throwable) {
                return null;
            }
        }
    }

    public final void saveRecord(final LicenseRecord record) {
        synchronized (lock) {
            final JsonObject json = new JsonObject();
            // Version 2 is the only value loadRecord accepts.
            json.addProperty("v", 2);
            final JsonElement token = record.token != null ? new JsonPrimitive(record.token) : JsonNull.INSTANCE;
            json.add("token", token);
            json.addProperty("trusted", record.clock.trustedSeconds);
            json.addProperty("elapsed", record.clock.elapsedMillis);
            json.addProperty("boot", record.clock.bootCount);
            json.add("expired_on_server", new JsonPrimitive(Boolean.valueOf(record.expiredOnServer)));
            storage.write(json.toString());
        }
    }
}
