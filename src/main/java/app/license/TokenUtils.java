package app.license;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

public abstract class TokenUtils {
    /**
     * 64 lowercase hex characters is the length of a SHA-256 digest written in hex (32 bytes × 2).
     */
    public static final @NonNull e6.s_2 hashPattern =
            new e6.s_2("[a-f0-9]{64}");
    public static final @NonNull Set<String> allowedActions = q5.z_2.d0(new String[]{"activate", "deactivate", "renewal-link", "trial"}
        );

    public static @NonNull String encodeBytes(@NonNull final byte[] value) {
        return e4.e_2.c.c(value);
    }

    /** Decodes {@code value}, accepting only lengths 4..1024 and the canonical encoding. */
    public static @NonNull byte[] decodeChecked(@NonNull final String value) {
        // Accepted lengths are 4 to 1024 characters; 1025 is the first rejected length.
        if (value.length() < 4 || value.length() >= 1025) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final byte[] bytes = e4.e_2.c.a(value);
        // Re-encoding and comparing rejects input that decodes but is not exactly what encodeBytes
        // produces.
        if (!encodeBytes(bytes).equals(value)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return bytes;
    }

    public static @NonNull String hashString(@NonNull final String value)
            throws IOException, NoSuchAlgorithmException {
        return hashBytes(value.getBytes(m6.a_2.a));
    }

    public static @NonNull String hashBytes(@NonNull final byte[] value)
            throws IOException,
            NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return q5.i.y0(digest.digest(value), new app.viewer.MappingFunction(7));
    }
}
