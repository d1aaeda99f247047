package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Nullable;

import app.license.LicenseState;
import app.license.TokenUtils;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

/**
 * Matrix and vector helpers of the app. Matrices are column-major float[16], as
 * android.opengl.Matrix uses them: translation sits in elements 12 to 14.
 */
public final class AppHelpers {
    private AppHelpers() {
    }

    /** Returns a × b, so b is applied first. */
    public static float[] multiplyMatrices(float[] a, float[] b) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, a, 0, b, 0);
        return result;
    }

    /**
     * Inverse of a transform. Poses are rigid, so the fast path transposes the rotation and
     * rotates the negated translation; any other matrix is inverted in full.
     */
    public static float[] invertTransform(float[] m) {
        if (isRigid(m)) {
            float[] r = new float[16];
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    r[col * 4 + row] = m[row * 4 + col];
                }
            }
            for (int i = 0; i < 3; i++) {
                r[12 + i] = -(r[i] * m[12] + r[4 + i] * m[13] + r[8 + i] * m[14]);
            }
            r[15] = 1.0f;
            return r;
        }
        float[] r = new float[16];
        if (!Matrix.invertM(r, 0, m, 0)) {
            throw new IllegalArgumentException("Matrix is not invertible");
        }
        return r;
    }

    private static boolean isRigid(float[] m) {
        if (m[3] != 0.0f || m[7] != 0.0f || m[11] != 0.0f || m[15] != 1.0f) {
            return false;
        }
        // Columns must be unit length and mutually orthogonal.
        for (int a = 0; a < 3; a++) {
            for (int b = a; b < 3; b++) {
                float dot = m[a * 4] * m[b * 4] + m[a * 4 + 1] * m[b * 4 + 1] + m[a * 4 + 2] * m[b * 4 + 2];
                if (Math.abs(dot - (a == b ? 1.0f : 0.0f)) > 1e-3f) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Applies the transform to the point (x, y, z, 1) and returns the first three components. */
    public static float[] transformPoint(float[] m, float[] p) {
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i] * p[0] + m[4 + i] * p[1] + m[8 + i] * p[2] + m[12 + i];
        }
        return out;
    }

    public static float distance3(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        float dz = a[2] - b[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Converts a point of the viewer (Y up, the plan's up direction along −Z) into CAD
     * coordinates: X to the right on the plan, Y up on the plan, Z the height.
     */
    public static float[] toLocal(float[] p) {
        return new float[]{p[0], -p[2], p[1]};
    }

    public static float min4(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static float max4(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    /** Label of a signed axis code: 1..3 are X..Z, the sign gives the direction ("+Y", "−Z"). */
    public static String axisLabel(int axis) {
        String name;
        switch (Math.abs(axis)) {
            case 1:
                name = "X";
                break;
            case 2:
                name = "Y";
                break;
            case 3:
                name = "Z";
                break;
            default:
                throw new IllegalArgumentException("Unknown axis " + axis);
        }
        return (axis > 0 ? "+" : "\u2212") + name;
    }

    private static final String SIGNATURE_MESSAGE =
            "Не удалось проверить подпись приложения. Установите BIM Inspector из официального источника.";
    private static final List<String> PLANS = Arrays.asList(
            "free", "trial", "professional", "corporate_10", "corporate_20", "corporate_30", "developer");

    /**
     * Integrity check of the installed package: its signing certificates must be readable and
     * parse as X.509. Returns null when they do, otherwise the message to show. Only the licence
     * uses it; the free features never ask.
     */
    @Nullable
    public static String getSignatureCheckMessage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            android.content.pm.Signature[] certificates;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signing = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                certificates = signing == null ? null
                        : signing.hasMultipleSigners() ? signing.getApkContentsSigners()
                        : signing.getSigningCertificateHistory();
            } else {
                certificates = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (certificates == null || certificates.length == 0) {
                return SIGNATURE_MESSAGE;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (android.content.pm.Signature certificate : certificates) {
                factory.generateCertificate(new ByteArrayInputStream(certificate.toByteArray()));
            }
            return null;
        } catch (Exception e) {
            return SIGNATURE_MESSAGE;
        }
    }

    /**
     * Checks a licence token and returns the state it grants. The token is
     * {@code <payload>.<signature>}, both parts in the canonical URL-safe Base64 of
     * {@link TokenUtils#decodeChecked}. The signature covers the ASCII text of the payload part and
     * is checked with the PEM public key ("BEGIN PUBLIC KEY", X.509) by the algorithm of that key:
     * SHA256withECDSA for EC, SHA256withRSA for RSA, Ed25519. The payload is a JSON object:
     * {@code plan}, {@code device} (= deviceId), {@code device_key} (= deviceKeyHash, the hex
     * SHA-256 of the device proof key), and {@code issued_at}, {@code expires},
     * {@code offline_until} in epoch seconds. A token that does not verify gives an inactive
     * "free" state with the reason as its message.
     */
    public static LicenseState verifyLicenseToken(String token, String publicKeyPem, String deviceId,
            long nowSeconds, @Nullable String deviceKeyHash) {
        Signature verifier = verifierFor(publicKeyPem);
        if (verifier == null) {
            return rejected("Проверка лицензии недоступна: в этой сборке нет ключа проверки.");
        }
        JSONObject payload;
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException("token parts");
            }
            byte[] signed = parts[0].getBytes(StandardCharsets.US_ASCII);
            byte[] payloadBytes = TokenUtils.decodeChecked(parts[0]);
            byte[] signatureBytes = TokenUtils.decodeChecked(parts[1]);
            verifier.update(signed);
            if (!verifier.verify(signatureBytes)) {
                throw new SecurityException("signature");
            }
            payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return rejected("Лицензия повреждена или не прошла проверку подписи.");
        }
        // Everything below is signed data.
        String plan;
        long issuedAt;
        long expires;
        long offlineUntil;
        try {
            plan = payload.getString("plan");
            issuedAt = seconds(payload, "issued_at");
            expires = seconds(payload, "expires");
            offlineUntil = seconds(payload, "offline_until");
            if (!PLANS.contains(plan) || expires < issuedAt || offlineUntil < issuedAt) {
                throw new IllegalArgumentException("payload");
            }
        } catch (Exception e) {
            return rejected("Лицензия повреждена или не прошла проверку подписи.");
        }
        if (!sameText(payload.optString("device", ""), deviceId)) {
            return rejected("Лицензия выдана для другого устройства.");
        }
        if (deviceKeyHash == null || !sameText(payload.optString("device_key", ""), deviceKeyHash)) {
            return rejected("Ключ защиты устройства изменился. Активируйте лицензию повторно.");
        }
        // The token proves that its issue time has been reached, whatever the device clock says.
        long now = Math.max(nowSeconds, issuedAt);
        if (now >= expires) {
            return new LicenseState(plan, expires, offlineUntil, false,
                    "trial".equals(plan)
                            ? "Пробный период закончился. Полный AR доступен с PRO."
                            : "Срок лицензии закончился. Продлите её в настройках.",
                    issuedAt);
        }
        if (now >= offlineUntil) {
            return new LicenseState(plan, expires, offlineUntil, false,
                    "Лицензию нужно подтвердить: подключитесь к интернету и обновите её в настройках.", issuedAt);
        }
        // A "free" token grants nothing.
        return new LicenseState(plan, expires, offlineUntil, !"free".equals(plan), "", issuedAt);
    }

    private static LicenseState rejected(String message) {
        return new LicenseState("free", 0L, 0L, false, message, 0L);
    }

    /**
     * A verifier for the PEM public key, by the key's own algorithm; null when the text holds no
     * usable key.
     */
    @Nullable
    private static Signature verifierFor(@Nullable String pem) {
        if (pem == null) {
            return null;
        }
        int begin = pem.indexOf("-----BEGIN PUBLIC KEY-----");
        int end = pem.indexOf("-----END PUBLIC KEY-----");
        if (begin < 0 || end <= begin) {
            return null;
        }
        byte[] der;
        try {
            der = Base64.decode(pem.substring(begin + 26, end), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // X509EncodedKeySpec carries the algorithm OID, so only the matching factory accepts it.
        String[][] algorithms = {{"EC", "SHA256withECDSA"}, {"RSA", "SHA256withRSA"}, {"Ed25519", "Ed25519"}};
        for (String[] algorithm : algorithms) {
            try {
                PublicKey key = KeyFactory.getInstance(algorithm[0]).generatePublic(new X509EncodedKeySpec(der));
                Signature verifier = Signature.getInstance(algorithm[1]);
                verifier.initVerify(key);
                return verifier;
            } catch (Exception ignored) {
                // Not this algorithm, or not available here.
            }
        }
        return null;
    }

    /** A whole number of epoch seconds in 1..9 999 999 999, as the licence record stores them. */
    private static long seconds(JSONObject json, String name) throws org.json.JSONException {
        Object value = json.get(name);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException(name);
        }
        long result = ((Number) value).longValue();
        if (result < 1L || result >= 10_000_000_000L) {
            throw new IllegalArgumentException(name);
        }
        return result;
    }

    private static boolean sameText(String a, String b) {
        return !a.isEmpty() && MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
