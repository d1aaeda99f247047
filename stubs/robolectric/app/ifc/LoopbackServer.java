package app.ifc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the converter (C1-C3, G1, G2) and the link hosts (D1-D3) on 127.0.0.7:443. The
 * hosts file given to the JVM (src/test/resources/hosts) points the code's hosts here; the
 * certificate is made with keytool for those names and trusted through javax.net.ssl.trustStore.
 *
 * Converter: status, multipart upload converted by stubs/ifc-converter (web-ifc under Node.js,
 * installed by .ci/run), result download (410 once
 * expired or confirmed), result lookup and confirmation. Link hosts: files from [files] by their
 * last path segment, Dropbox-form links only with dl=1, and the Yandex Disk public-resource calls.
 */
public final class LoopbackServer {
    static final String[] HOSTS = {"app-server.example", "service.example", "models-one.example",
            "models-two.example", "cloud-api.yandex.net", "disk.yandex.ru", "downloader.disk.yandex.ru",
            "www.dropbox.com", "dropbox.com", "files.example"};

    /** A loopback address of its own (Linux answers on all of 127/8), as in the hosts file. */
    static final String ADDRESS = "127.0.0.7";

    private static LoopbackServer instance;
    private static javax.net.ssl.SSLSocketFactory clientFactory;

    /** Converter status answered to C1. */
    volatile String status = "{\"schemaVersion\":1,\"available\":true,\"maxUploadBytes\":104857600,\"nonce\":\"n0nce42\"}";
    /** Host of the result links the converter hands out. */
    volatile String downloadHost = "models-one.example";
    /** Converted results by request id. */
    final Map<String, byte[]> results = new ConcurrentHashMap<>();
    final Map<String, Boolean> confirmed = new ConcurrentHashMap<>();
    /** While set, the upload is held before its answer (to cancel a running conversion). */
    volatile java.util.concurrent.CountDownLatch hold;
    /** Files served to links, by name. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static synchronized LoopbackServer start() throws Exception {
        if (instance != null) {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(clientFactory);
            return instance;
        }
        File dir = new File("target/loopback-tls");
        dir.mkdirs();
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        File cert = new File(dir, "server.cer");
        keys.delete();
        trust.delete();
        StringBuilder san = new StringBuilder("SAN=IP:127.0.0.7");
        for (String host : HOSTS) san.append(",DNS:").append(host);
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=app-server.example", "-ext", san.toString());
        run(keytool, "-exportcert", "-keystore", keys.getPath(), "-storepass", "changeit", "-alias", "server",
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-keystore", trust.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "server", "-file", cert.getPath());
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The client side of the test JVM trusts this certificate (other stand-ins set their own).
        clientFactory = context.getSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(clientFactory);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback-server");
            t.setDaemon(true);
            return t;
        }));
        LoopbackServer stand = new LoopbackServer();
        server.createContext("/", stand::handle);
        server.start();
        instance = stand;
        return stand;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> params = new ConcurrentHashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("app-server.example") && path.equals("/wp-json/inspector/v1/converter")) {
                send(ex, 200, "application/json", status);
            } else if (host.equals("app-server.example") && path.equals("/wp-admin/admin-ajax.php")) {
                convert(ex, body);
            } else if (host.startsWith("models-") && path.equals("/wp-admin/admin-ajax.php")
                    && "download_glb".equals(params.get("action"))) {
                byte[] glb = results.get(params.get("file").replace(".glb", ""));
                if (glb == null) send(ex, 410, "application/json", "{\"success\":false}");
                else send(ex, 200, "model/gltf-binary", glb);
            } else if (host.equals("service.example") && path.equals("/wp-admin/admin-ajax.php")) {
                if (query != null && "converter_result".equals(params.get("action"))) {
                    String id = params.get("file").replace(".glb", "");
                    if (!results.containsKey(id)) send(ex, 410, "application/json", "{\"success\":false}");
                    else send(ex, 200, "application/json", "{\"success\":true,\"data\":{\"download_url\":\""
                            + downloadUrl(id) + "\",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}");
                } else {
                    String form = new String(body, StandardCharsets.UTF_8);
                    String id = form.replaceAll(".*file=([0-9a-f]{32})\\.glb.*", "$1");
                    if (form.contains("action=confirm_glb") && results.remove(id) != null) {
                        confirmed.put(id, true);
                        send(ex, 200, "application/json", "{\"success\":true}");
                    } else {
                        send(ex, 410, "application/json", "{\"success\":false}");
                    }
                }
            } else if (host.equals("cloud-api.yandex.net")) {
                String key = params.getOrDefault("public_key", "");
                String name = key.substring(key.lastIndexOf('/') + 1);
                byte[] file = files.get(name);
                if (file == null && !key.endsWith("/")) {
                    send(ex, 404, "application/json", "{\"error\":\"DiskNotFoundError\"}");
                } else if (path.endsWith("/download")) {
                    send(ex, 200, "application/json", "{\"href\":\"https://downloader.disk.yandex.ru/disk/" + name + "\"}");
                } else if (file == null) {
                    send(ex, 200, "application/json", "{\"type\":\"dir\",\"name\":\"folder\"}");
                } else {
                    send(ex, 200, "application/json", "{\"type\":\"file\",\"name\":\"" + name + "\",\"size\":" + file.length + "}");
                }
            } else if (host.endsWith("dropbox.com") && !"1".equals(params.get("dl"))) {
                send(ex, 200, "text/html", "<html>Dropbox preview page</html>");
            } else {
                byte[] file = files.get(path.substring(path.lastIndexOf('/') + 1));
                if (file == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "application/octet-stream", file);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** C2: the multipart form with action, request_id, nonce and ifc_file, converted for real. */
    private void convert(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String name = part.replaceAll("(?s).*?name=\"([^\"]+)\".*", "$1");
            String value = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        String nonce = status.replaceAll(".*\"nonce\":\"([^\"]*)\".*", "$1");
        if (!"convert_ifc".equals(str(parts.get("action"))) || !nonce.equals(str(parts.get("nonce")))
                || parts.get("ifc_file") == null) {
            send(ex, 403, "application/json", "{\"success\":false,\"data\":{\"message\":\"Запрос отклонён\"}}");
            return;
        }
        String id = str(parts.get("request_id"));
        java.util.concurrent.CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        try {
            results.put(id, toGlb(parts.get("ifc_file")));
        } catch (IOException e) {
            send(ex, 200, "application/json", "{\"success\":false,\"data\":{\"message\":\"" + e.getMessage() + "\"}}");
            return;
        }
        send(ex, 200, "application/json", "{\"success\":true,\"data\":{\"download_url\":\"" + downloadUrl(id)
                + "\",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 3600) + "}}");
    }

    /** Converts with stubs/ifc-converter/convert.js; its error message (stderr) becomes the IOException's. */
    static byte[] toGlb(byte[] ifc) throws IOException {
        File in = File.createTempFile("upload", ".ifc");
        File out = new File(in.getPath() + ".glb");
        try {
            java.nio.file.Files.write(in.toPath(), ifc);
            Process p = new ProcessBuilder("node", "stubs/ifc-converter/convert.js", in.getPath(), out.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            String error = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) throw new IOException(error);
            return java.nio.file.Files.readAllBytes(out.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            in.delete();
            out.delete();
        }
    }

    String downloadUrl(String id) {
        return "https://" + downloadHost + "/wp-admin/admin-ajax.php?action=download_glb&file=" + id + ".glb";
    }

    private static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
