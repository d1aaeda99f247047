package app.license;

import android.security.keystore.KeyGenParameterSpec;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The licence server L1 on 127.0.0.5:443 (a loopback address of its own, so stand-ins of other hosts may hold 127.0.0.1:443 at the same time) (license.example points there through the JVM hosts file
 * in pom.xml; its self-signed certificate is trusted there too). It answers the challenge as the
 * app expects and refuses every action with {@link #CODE}/{@link #MESSAGE}, or code trial_expired
 * for the trial. It never issues a token. It also installs a plain "AndroidKeyStore" provider,
 * the device keystore Robolectric lacks.
 */
public final class LicenseServerStandIn implements AutoCloseable {
    public static final String CODE = "unknown_key";
    public static final String MESSAGE = "Ключ не найден. Проверьте его и повторите.";
    public static final String TRIAL_MESSAGE = "Пробный период на этом устройстве уже использован.";

    /** Actions received, in order ("challenge", "activate", …). */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public LicenseServerStandIn(android.content.Context context) throws Exception {
        installDeviceKeyStore();
        prepareDevice(context);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LicenseServerStandIn.class.getResourceAsStream("/license/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The client side of the test JVM trusts this certificate (other stand-ins set their own).
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer bound = null;
        // Another test JVM on this machine may hold the port for a moment.
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress("127.0.0.5", 443), 0);
            } catch (BindException e) {
                if (attempt == 100) throw e;
                Thread.sleep(200);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/wp-json/bim-license/v2/", exchange -> {
            String action = exchange.getRequestURI().getPath().replace("/wp-json/bim-license/v2/", "");
            actions.add(action);
            String answer;
            int status;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (action.equals("challenge")) {
                    status = 200;
                    answer = new JSONObject()
                            .put("request_hash", requestHash(body))
                            .put("nonce", TokenUtils.hashString("nonce" + System.nanoTime()))
                            .put("expires", System.currentTimeMillis() / 1000 + 300)
                            .toString();
                } else {
                    status = 403;
                    boolean trial = action.equals("trial");
                    answer = new JSONObject()
                            .put("code", trial ? "trial_expired" : CODE)
                            .put("message", trial ? TRIAL_MESSAGE : MESSAGE)
                            .toString();
                }
            } catch (Exception e) {
                status = 400;
                answer = "{}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** The request hash built from the body, as the server side of the protocol does. */
    private static String requestHash(JSONObject body) throws Exception {
        return TokenUtils.hashString(String.join("\n",
                body.getString("action"),
                TokenUtils.hashString(body.getString("key")),
                body.getString("device"),
                TokenUtils.hashBytes(TokenUtils.decodeChecked(body.getString("public_key"))),
                TokenUtils.hashString(body.getString("seat_identifier")),
                TokenUtils.hashString(body.getString("device_name")),
                TokenUtils.hashString(body.getString("app_version"))));
    }

    /**
     * What a device always has and Robolectric lacks: the installed package's signing certificate
     * (the stand-in's own certificate serves) and an ANDROID_ID.
     */
    public static void prepareDevice(android.content.Context context) throws Exception {
        android.provider.Settings.Secure.putString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f1c0a9e7d3b2a41");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LicenseServerStandIn.class.getResourceAsStream("/license/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        android.content.pm.Signature signature = new android.content.pm.Signature(keys.getCertificate("license").getEncoded());
        android.content.pm.SigningInfo signing = org.robolectric.util.ReflectionHelpers.callConstructor(android.content.pm.SigningInfo.class);
        org.robolectric.Shadows.shadowOf(signing).setSignatures(new android.content.pm.Signature[]{signature});
        android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signing;
        info.signatures = new android.content.pm.Signature[]{signature};
    }

    /** All texts shown in a view tree, joined by newlines. */
    public static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Runs main-looper work until the condition holds (work on IO threads comes back there). */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A fresh, empty "AndroidKeyStore" for each test. */
    public static void installDeviceKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStoreProvider());
    }

    static final class DeviceKeyStoreProvider extends java.security.Provider {
        final Map<String, Object> entries = new ConcurrentHashMap<>();

        DeviceKeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "device keystore stand-in");
            DeviceKeyStoreProvider self = this;
            putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object p) {
                    return new Store(self.entries);
                }
            });
            putService(new Service(this, "KeyPairGenerator", "EC", PairGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object p) {
                    return new PairGenerator(self.entries);
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", SecretGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object p) {
                    return new SecretGenerator(self.entries);
                }
            });
        }
    }

    static final class Store extends KeyStoreSpi {
        final Map<String, Object> entries;

        Store(Map<String, Object> entries) {
            this.entries = entries;
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            Object e = entries.get(alias);
            return e instanceof KeyPair ? ((KeyPair) e).getPrivate() : (Key) e;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object e = entries.get(alias);
            return e instanceof KeyPair ? new PublicOnly(((KeyPair) e).getPublic()) : null;
        }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(entries.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream s, char[] p) { }
        @Override public void engineLoad(InputStream s, char[] p) { }
    }

    static final class PublicOnly extends Certificate {
        final PublicKey key;

        PublicOnly(PublicKey key) {
            super("X.509");
            this.key = key;
        }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String p) { }
        @Override public String toString() { return "device key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    static final class PairGenerator extends KeyPairGeneratorSpi {
        final Map<String, Object> entries;
        String alias;

        PairGenerator(Map<String, Object> entries) {
            this.entries = entries;
        }
        @Override public void initialize(int keysize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = g.generateKeyPair();
                entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class SecretGenerator extends KeyGeneratorSpi {
        final Map<String, Object> entries;
        String alias;

        SecretGenerator(Map<String, Object> entries) {
            this.entries = entries;
        }
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance("AES");
                g.init(256);
                SecretKey key = g.generateKey();
                entries.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
