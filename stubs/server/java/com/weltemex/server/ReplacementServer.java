// WelteMex replacement server (stubs/server): a small working stand-in for the app's own back end
// (the /native/... endpoints of route()) plus a Google Drive v3 replacement (DriveReplacement),
// over HTTPS on 127.0.0.1:443. The app reaches it unchanged through stubs/server/hosts
// (-Djdk.net.hosts.file) and the certificate in stubs/server/tls (-Djavax.net.ssl.trustStore).
// Tests share one in-process instance (start()); main() runs it standalone. It answers unpaid:
// only test code stores a paid account (Store.addAccount).
package com.weltemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    public static final String KEYSTORE = "stubs/server/tls/server.p12";
    public static final String DRIVE_HOST = "www.googleapis.com";

    private static ReplacementServer shared;

    public final Store store = new Store();
    public final DriveReplacement drive = new DriveReplacement();
    private final HttpsServer server;

    /** Run standalone: listens until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("WelteMex replacement server listening on https://127.0.0.1:443");
    }

    /** The one instance of this JVM, started on first use. */
    public static synchronized ReplacementServer start() throws Exception {
        if (shared == null) {
            shared = new ReplacementServer();
        }
        return shared;
    }

    private ReplacementServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", tlsProvider());
        tls.init(kmf.getKeyManagers(), null, null);

        // The address the hosts file gives the app's host names (127.0.0.1 unless the build says otherwise).
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("replacement.address", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Conscrypt when it is on the class path (the tests: Robolectric installs it ahead of the JDK's
     * providers, like Android, and the JDK's TLS engine then fails to start), else the JDK's own.
     */
    private static Provider tlsProvider() throws Exception {
        try {
            return (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return Security.getProvider("SunJSSE");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            byte[] body = body(ex);
            if (host.equals(DRIVE_HOST)) {
                drive.handle(ex, path, params, body);
                return;
            }
            if (ex.getRequestMethod().equals("POST")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            route(ex, path, params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            text(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (path.equals("/native/token/auth")) {
            signIn(ex, p.get("gtoken"));
            return;
        }
        if (path.equals("/native/free-trial")) {
            JsonObject refusal = new JsonObject();
            refusal.addProperty("success", false);
            refusal.addProperty("error", "A free trial can't be started from the app. Please subscribe.");
            json(ex, 200, refusal);
            return;
        }
        if (path.equals("/native/guest-mode")) {
            // Guest mode is not offered: every password is refused.
            text(ex, 403, "text/plain", "Guest mode is not available.");
            return;
        }
        Store.Account account = store.accountByAuthKey(p.getOrDefault("authKey", ""));
        if (account == null) {
            text(ex, 403, "text/plain", "Unknown or revoked authKey");
            return;
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("success", true);
        String action = p.getOrDefault("action", "");
        if (path.equals("/native/sync/upload")) {
            JsonArray changes = JsonParser.parseString(p.getOrDefault("jsonChanges", "{\"changes\":[]}"))
                    .getAsJsonObject().getAsJsonArray("changes");
            store.upload(account, changes);
            json(ex, 200, ok);
        } else if (path.equals("/native/sync/download")) {
            int batchSize = p.getOrDefault("batchSize", "").isEmpty() ? 1000 : Integer.parseInt(p.get("batchSize"));
            json(ex, 200, store.download(account, p.get("ustamp"), p.get("cursor"), p.get("newUstamp"), batchSize));
        } else if (path.startsWith("/native/savedSearch/")) {
            String keys = store.savedSearch(account, path.substring("/native/savedSearch/".length()),
                    "completed".equals(p.get("filter")));
            if (keys == null) {
                text(ex, 404, "text/plain", "No such saved search");
            } else {
                text(ex, 200, "text/plain", keys);
            }
        } else if (path.startsWith("/native/items/access/") && action.equals("getAccountsWithAccess")) {
            JsonObject accounts = store.accountsWithAccess(account, path.substring("/native/items/access/".length()));
            if (accounts == null) {
                text(ex, 404, "text/plain", "No such item");
            } else {
                JsonObject reply = new JsonObject();
                reply.add("accountsWithAccess", accounts);
                json(ex, 200, reply);
            }
        } else if (path.equals("/native/calendar/activate") && p.containsKey("authCode")) {
            store.setCalendar(account, p.get("authCode"));
            json(ex, 200, ok);
        } else if (path.equals("/calendar") && action.equals("delete")) {
            store.setCalendar(account, null);
            json(ex, 200, ok);
        } else if (path.equals("/native/drive/activate") && p.containsKey("authCode")) {
            store.setDriveAuthCode(account, p.get("authCode"));
            json(ex, 200, ok);
        } else if (path.equals("/native/gcm") && (action.equals("register") || action.equals("unregister"))) {
            store.registerPush(account, p.getOrDefault("regId", ""), action.equals("register"));
            json(ex, 200, ok);
        } else if (path.equals("/delete-account") && action.equals("sendEmail")) {
            store.requestDelete(account);
            json(ex, 200, ok);
        } else if ((path.equals("/trashtools") && action.equals("syncTrashedItems"))
                || (path.equals("/comments/tools") && action.equals("syncComments"))
                || (path.equals("/drive/tools") && action.equals("syncAttachments"))) {
            store.resend(account, action);
            json(ex, 200, ok);
        } else if (path.equals("/drive/tools")) {
            driveTools(ex, account, action, p);
        } else {
            text(ex, 404, "text/plain", "Not found: " + path);
        }
    }

    /**
     * A file of an item's attachments, read from Drive for the account: only once the account has
     * sent its Drive auth code, and only files its items name.
     */
    private void driveTools(HttpExchange ex, Store.Account account, String action, Map<String, String> p) throws IOException {
        String fileId = p.getOrDefault("fileId", "");
        DriveReplacement.DriveFile file = drive.file(fileId);
        if (account.driveAuthCode == null || file == null
                || !store.itemHasAttachment(account, p.getOrDefault("itemKey", ""), fileId)) {
            text(ex, 404, "text/plain", "File not available");
            return;
        }
        if (action.equals("getAudioUrl")) {
            JsonObject reply = new JsonObject();
            int dot = file.name.lastIndexOf('.');
            reply.addProperty("fileExtension", dot < 0 ? "" : file.name.substring(dot + 1));
            reply.addProperty("url", "https://www.tasks-server.example/drive/tools?action=getAudioFile&fileId=" + fileId);
            json(ex, 200, reply);
        } else if (action.equals("getAudioFile") || action.equals("getImageFile")) {
            ex.getResponseHeaders().set("Content-Type", file.mimeType);
            send(ex, 200, file.content);
        } else if (action.equals("getHtml")) {
            String html = "<html><body><pre>" + new String(file.content, StandardCharsets.UTF_8)
                    .replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
            text(ex, 200, "text/html", html);
        } else {
            text(ex, 404, "text/plain", "Unknown action " + action);
        }
    }

    /**
     * Sign-in with a Google ID token: a JWT whose payload names the e-mail. Only an account stored
     * with a paid, unexpired product signs in; any other gets the offers.
     */
    private void signIn(HttpExchange ex, String gtoken) throws IOException {
        JsonObject reply = new JsonObject();
        String email = null;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(gtoken.split("\\.")[1]), StandardCharsets.UTF_8);
            email = JsonParser.parseString(payload).getAsJsonObject().get("email").getAsString();
        } catch (RuntimeException e) {
            reply.addProperty("success", false);
            reply.addProperty("error", "The Google sign-in token could not be read.");
            json(ex, 200, reply);
            return;
        }
        Store.Account account = store.accountByEmail(email);
        if (account != null && account.paid()) {
            reply.addProperty("success", true);
            reply.addProperty("email", account.email);
            reply.addProperty("authKey", account.authKey);
            reply.addProperty("key", account.key);
            reply.addProperty("freeTrialStarted", false);
            reply.addProperty("intercomAndroidHash", "");
        } else {
            String encoded = URLEncoder.encode(email, StandardCharsets.UTF_8);
            reply.addProperty("success", false);
            reply.addProperty("buyPath", "https://www.tasks.example/subscriptions?email[]=" + encoded);
            reply.addProperty("freeTrialPath", "https://www.tasks.example/native/free-trial?email=" + encoded);
        }
        json(ex, 200, reply);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        text(ex, status, "application/json; charset=UTF-8", body.toString());
    }

    private static void text(HttpExchange ex, int status, String contentType, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
