/*
 * Keeps one EC P-256 signing key pair in the Android Keystore under a fixed alias and hands out
 * its public key, encoded with TokenUtils.encodeBytes, as the device proof. getDeviceProof first
 * looks up the certificate for the alias. If there is none and generation is allowed, it calls
 * generateKey, asking for StrongBox only on API 28+ devices that report the feature, and retries
 * without StrongBox on StrongBoxUnavailableException. The static lock covers the whole
 * look-up-then-generate sequence for every instance in the process, so two callers cannot both see
 * a missing key and both generate one.
 */
package app.license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

/**
 * Android Keystore device key pair whose encoded public key serves as the
 * device proof.
 */
public final class DeviceProofKeys {
    public final @NonNull Context context;
    public final @NonNull String alias;
    public static final Object lock = new Object();

    public DeviceProofKeys(@NonNull final Context context) {
        this.context = context;
        this.alias = "bim-device-proof-v2";
        if (!alias.equals("bim-device-proof-v2")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Returns the encoded public key, generating the key pair first when it is
     * missing and {@code generateIfMissing} is set; otherwise {@code null}.
     */
    @Nullable
    public final String getDeviceProof(final boolean generateIfMissing)
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        synchronized (lock) {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before it can be queried; the null
            // parameter loads it without a password.
            keyStore.load(null);
            final Certificate certificate = keyStore.getCertificate(alias);
            // An existing entry is returned as-is, so once the pair exists generateIfMissing has
            // no effect.
            if (certificate != null) {
                return TokenUtils.encodeBytes(certificate.getPublicKey()
                        .getEncoded());
            }
            if (!generateIfMissing) {
                return null;
            }
            // StrongBox is requested only when the platform supports it and the device declares
            // the feature; otherwise the key is generated in the regular Keystore from the start.
            final boolean strongBox = Build.VERSION.SDK_INT >= 28
                    && context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_STRONGBOX_KEYSTORE);
            try {
                generateKey(strongBox);
            } catch (final Exception exception) {
                // Only the StrongBox-unavailable case is retried, with strongBox=false. Any other
                // failure, including one from that retry, leaves this method as an exception.
                if (Build.VERSION.SDK_INT >= 28 && strongBox
                        && exception instanceof
                        StrongBoxUnavailableException) {
                    // Fall back to a regular Keystore key when StrongBox is unavailable.
                    generateKey(false);
                } else {
                    throw exception;
                }
            }
            // A fresh instance is loaded so that the certificate the generator has just created
            // under the alias can be read back.
            final KeyStore generated = KeyStore.getInstance("AndroidKeyStore");
            generated.load(null);
            final Certificate generatedCertificate = generated.getCertificate(
                    alias);
            // A missing certificate after generation is reported as an exception rather than
            // returning null, which callers reserve for the key-absent, no-generate case.
            if (generatedCertificate == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            return TokenUtils.encodeBytes(generatedCertificate.getPublicKey()
                    .getEncoded());
        }
    }

    public final void generateKey(final boolean strongBox)
            throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        // The spec allows only signing and verifying with SHA-256 on curve secp256r1; the key is
        // bound to the same alias that getDeviceProof reads.
        final KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        // setIsStrongBoxBacked exists only from API 28, so the version check must stay beside the
        // flag.
        if (Build.VERSION.SDK_INT >= 28 && strongBox) {
            builder.setIsStrongBoxBacked(true);
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC",
                "AndroidKeyStore");
        generator.initialize(builder.build());
        // The returned pair is discarded; the key stays in the Keystore and is reached later
        // through its certificate.
        generator.generateKeyPair();
    }
}
