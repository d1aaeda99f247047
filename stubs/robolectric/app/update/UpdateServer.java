package app.update;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in of the update-manifest server (U1) on 127.0.6.1:443 (its own loopback address, so other stand-ins can hold 127.0.0.1:443): it serves
 * /wp-content/uploads/downloads/android-latest.json from the file the test gives it, with a
 * self-signed certificate for updates.example that the test's JVM trusts. The hosts file of the
 * test JVM (src/test/resources/hosts, -Djdk.net.hosts.file) points updates.example here.
 */
public final class UpdateServer implements AutoCloseable {
    public final File manifest;
    public final AtomicInteger requests = new AtomicInteger();
    /** While set, answers wait until it opens (a test holds the answer back until the screen is ready). */
    public volatile CountDownLatch hold;
    private final HttpsServer server;

    public UpdateServer(File manifest) throws Exception {
        this.manifest = manifest;
        File dir = Files.createTempDirectory("update-server").toFile();
        File keystore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The client side of the test JVM trusts this certificate only.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer bound = null;
        // Another test JVM on this machine may hold the port for a moment.
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress("127.0.6.1", 443), 0);
            } catch (java.net.BindException e) {
                if (attempt == 100) throw e;
                Thread.sleep(200);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/wp-content/uploads/downloads/android-latest.json", exchange -> {
            requests.incrementAndGet();
            CountDownLatch gate = hold;
            if (gate != null) {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = manifest.exists() ? Files.readAllBytes(manifest.toPath()) : new byte[0];
            int code = manifest.exists() ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
