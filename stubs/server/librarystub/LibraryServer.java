/*
 * Stand-in for the library server, which can't be had here. It serves, over HTTPS on localhost with
 * a keystore made at its first start, the catalog reply (apps, library, announcements, firebase)
 * built from stubs/server/data/catalog.json, the files that it names with their SHA-256 and sizes
 * computed from the files, and the publisher's upload. Requests need the token it is started with
 * (401 otherwise); an upload needs the admin password too (403 otherwise). Not the real server.
 */
package librarystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final String token;
    private final String adminPassword;
    private final File data = new File(System.getProperty("stub.data", "stubs/server/data"));
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final JSONObject catalog;

    public LibraryServer(String token, String adminPassword) throws Exception {
        this.token = token;
        this.adminPassword = adminPassword;
        catalog = new JSONObject(new String(Files.readAllBytes(new File(data, "catalog.json").toPath()), StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give the app as library_url. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Replaces a served file, as a file changed on the server after the catalog was read. */
    public void put(String name, byte[] bytes) {
        files.put(name, bytes);
    }

    @Override public void close() {
        server.stop(0);
    }

    /**
     * Makes the server's key pair with keytool once, and the trust store that the test JVM is
     * given through javax.net.ssl.trustStore.
     */
    private static synchronized SSLContext tls() throws Exception {
        File dir = new File(System.getProperty("stub.tls", "target/tls"));
        File keys = new File(dir, "server.p12");
        if (!keys.isFile()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            File cert = new File(dir, "server.cer");
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "changeit");
            run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", "changeit", "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", new File(dir, "trust.p12").getPath(), "-storepass", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", command));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) send(exchange, 401, "{}");
            else if (path.equals("/api/catalog")) send(exchange, 200, reply().toString());
            else if (path.equals("/api/upload") && exchange.getRequestMethod().equals("POST")) upload(exchange);
            else if (path.startsWith("/files/") && file(path.substring(7)) != null) send(exchange, 200, file(path.substring(7)));
            else send(exchange, 404, "{}");
        } catch (Exception e) {
            send(exchange, 500, "{}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** An uploaded file, else one of the data folder's. */
    private byte[] file(String name) throws IOException {
        if (files.containsKey(name)) return files.get(name);
        File file = new File(data, name);
        if (name.contains("/") || !file.isFile()) return null;
        return Files.readAllBytes(file.toPath());
    }

    private synchronized JSONObject reply() throws Exception {
        JSONObject reply = new JSONObject(catalog.toString());
        JSONArray apps = reply.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) expand(apps.getJSONObject(i));
        expand(reply.getJSONObject("library"));
        return reply;
    }

    /** Turns the entry's file names into the URLs, hashes and size that the app reads. */
    private void expand(JSONObject app) throws Exception {
        byte[] apk = file(app.getString("apk"));
        app.put("apk_url", url() + "/files/" + app.remove("apk")).put("apk_sha256", sha256(apk)).put("size", apk.length);
        if (app.has("icon")) {
            String icon = (String) app.remove("icon");
            app.put("icon_url", url() + "/files/" + icon).put("icon_sha256", sha256(file(icon)));
        }
        JSONArray screenshots = app.optJSONArray("screenshots");
        for (int i = 0; screenshots != null && i < screenshots.length(); i++) {
            JSONObject shot = screenshots.getJSONObject(i);
            String name = (String) shot.remove("file");
            shot.put("url", url() + "/files/" + name).put("sha256", sha256(file(name)));
        }
    }

    /** Stores the APK and adds or replaces the app's entry, with a line in its history. */
    private void upload(HttpExchange exchange) throws Exception {
        if (!adminPassword.equals(exchange.getRequestHeaders().getFirst("X-Admin-Password"))) { send(exchange, 403, "{}"); return; }
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) fields.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        byte[] apk = exchange.getRequestBody().readAllBytes();
        String packageName = fields.getOrDefault("package", "");
        if (apk.length == 0 || !packageName.matches("[A-Za-z][\\w.]*") || !fields.getOrDefault("version_code", "").matches("\\d+")
                || fields.getOrDefault("name", "").isEmpty()) { send(exchange, 400, "{}"); return; }
        String name = packageName + "-" + fields.get("version_code") + ".apk";
        files.put(name, apk);
        synchronized (this) {
            JSONArray apps = catalog.getJSONArray("apps");
            JSONObject entry = null;
            for (int i = 0; i < apps.length(); i++) if (packageName.equals(apps.getJSONObject(i).optString("package"))) entry = apps.getJSONObject(i);
            if (entry == null) apps.put(entry = new JSONObject().put("package", packageName));
            entry.put("name", fields.get("name")).put("version_code", Long.parseLong(fields.get("version_code")))
                    .put("version_name", fields.getOrDefault("version_name", "")).put("description", fields.getOrDefault("description", ""))
                    .put("notes", fields.getOrDefault("notes", "")).put("apk", name);
            JSONArray history = entry.optJSONArray("history");
            JSONArray updated = new JSONArray().put(new JSONObject().put("version_name", entry.getString("version_name"))
                    .put("date", LocalDate.now().toString()).put("notes", entry.getString("notes")));
            for (int i = 0; history != null && i < history.length(); i++) updated.put(history.get(i));
            entry.put("history", updated);
        }
        send(exchange, 200, "{}");
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
