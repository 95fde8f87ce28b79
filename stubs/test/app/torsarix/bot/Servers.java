/*
 * Stand-in for the app's two servers: HTTPS on port 443 of this machine, inside the test JVM, started
 * once. stubs/hosts points both names here, and stubs/tls.p12 (the trust store in surefire's
 * argLine) holds their key and certificate.
 * - updates.example: /android/latest.json describes the published build, its versionCode as given
 *   and its packageName, sha256, size and url computed from the file when it is published;
 *   /android/<sha256>.apk serves that file's bytes as they are when asked for.
 * - panel.example: GET /pair?code=C&account=A stands in for signing in as A on the pairing page and
 *   links C to A; POST /api/push/pair trades a linked code for a new device (unknown code: 404);
 *   POST /api/push/token registers a token for the device's account (unknown device: 403).
 */
package app.torsarix.bot;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class Servers {
    private static HttpsServer server;
    private static File build;
    private static JSONObject latest;
    /** Pairing code to the account signed in with it. */
    private static final Map<String, String> codes = new HashMap<>();
    /** Device to its account. */
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, Set<String>> tokens = new HashMap<>();

    /**
     * Publishes apk as the latest build with the given versionCode; null withdraws it, and
     * latest.json then answers 404.
     */
    static synchronized void publish(File apk, int versionCode) throws Exception {
        start();
        build = apk;
        latest = null;
        if (apk == null) return;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha.append(String.format("%02x", b & 255));
        }
        latest = new JSONObject().put("versionCode", versionCode)
                .put("packageName", RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageArchiveInfo(apk.getPath(), 0).packageName)
                .put("sha256", sha.toString()).put("size", bytes.length)
                .put("url", "https://updates.example/android/" + sha + ".apk");
    }

    /** The tokens registered for an account, oldest first. */
    static synchronized List<String> tokens(String account) {
        return new ArrayList<>(tokens.getOrDefault(account, Set.of()));
    }

    private static void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("updates.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Servers::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = answer(exchange.getRequestHeaders().getFirst("Host"),
                    Uri.parse(exchange.getRequestURI().toString()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            status = e instanceof SecurityException ? 403 : 404;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Throws SecurityException for 403 and anything else for 404. */
    private static synchronized byte[] answer(String host, Uri uri, String body) throws Exception {
        String path = uri.getPath();
        if (host.equals("updates.example") && latest != null) {
            if (path.equals("/android/latest.json")) {
                return latest.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (path.equals("/android/" + latest.getString("sha256") + ".apk")) {
                return Files.readAllBytes(build.toPath());
            }
        } else if (host.equals("panel.example")) {
            String account = uri.getQueryParameter("account");
            if (path.equals("/pair") && account != null) {
                codes.put(uri.getQueryParameter("code"), account);
                return "Signed in".getBytes(StandardCharsets.UTF_8);
            }
            if (path.equals("/api/push/pair")) {
                account = codes.remove(new JSONObject(body).getString("code"));
                if (account != null) {
                    String device = UUID.randomUUID().toString();
                    devices.put(device, account);
                    return new JSONObject().put("device", device).toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            if (path.equals("/api/push/token")) {
                JSONObject request = new JSONObject(body);
                account = devices.get(request.getString("device"));
                if (account == null) throw new SecurityException("Unknown device");
                tokens.computeIfAbsent(account, a -> new LinkedHashSet<>())
                        .add(request.getString("token"));
                return "{}".getBytes(StandardCharsets.UTF_8);
            }
        }
        throw new FileNotFoundException(path);
    }
}
