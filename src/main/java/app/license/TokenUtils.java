/*
 * Static helpers for tokens: URL-safe Base64 encoding with kotlin.io.encoding.Base64, a strict
 * decoder, and SHA-256 hashing to a string. decodeChecked re-encodes what it decoded and requires
 * an exact match, so it only accepts the string encodeBytes would produce. hashPattern matches 64
 * characters from a-f and 0-9. allowedActions holds four action names. Neither is used by the
 * methods shown.
 */
package app.license;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.io.encoding.Base64;
import kotlin.text.Charsets;
import kotlin.text.Regex;

public abstract class TokenUtils {
    public static final @NonNull Regex hashPattern =
            new Regex("[a-f0-9]{64}");
    public static final @NonNull Set<String> allowedActions = SetsKt.setOf(new String[]{"activate", "deactivate", "renewal-link", "trial"}
        );

    public static @NonNull String encodeBytes(@NonNull final byte[] value) {
        return Base64.Default.getUrlSafe().encode(value, 0, value.length);
    }

    /** Decodes {@code value}, accepting only lengths 4..1024 and the canonical encoding. */
    public static @NonNull byte[] decodeChecked(@NonNull final String value) {
        // Accepts input of 4 to 1024 characters, before any decoding.
        if (value.length() < 4 || value.length() >= 1025) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final byte[] bytes = Base64.Default.getUrlSafe().decode(value, 0, value.length());
        // Two strings that differ only in unused trailing bits decode to the same bytes, but only
        // one re-encodes to itself, so the other is rejected.
        if (!encodeBytes(bytes).equals(value)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return bytes;
    }

    public static @NonNull String hashString(@NonNull final String value)
            throws IOException, NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the string.
        return hashBytes(value.getBytes(Charsets.UTF_8));
    }

    public static @NonNull String hashBytes(@NonNull final byte[] value)
            throws IOException,
            NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Each digest byte is mapped by app.viewer.MappingFunction(7) and the results are joined
        // with no separator, prefix or postfix. Limit -1 means no truncation, so the "..." marker
        // never appears.
        return ArraysKt.joinToString(digest.digest(value), "", "", "", -1, "...", new app.viewer.MappingFunction(7));
    }
}
