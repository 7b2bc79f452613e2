// Stand-in for a Nuix licence server (NMS), which is not available here.
package standin.nms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import standin.SelfSignedHttps;


/**
 * A plain NMS over https: {@code java standin.nms.NmsStandIn <port> <data folder>}. At start it makes a
 * self-signed certificate ({@code <data folder>/nms.p12}, by the JDK's keytool) and prints its SHA-256
 * fingerprint for the licence source's whitelist. {@code <data folder>/nms.json} gives its users and
 * licence profiles: {@code {"users": {"name": "password"}, "profiles": [{"shortName", "description", "workers"}]}}.
 * With a user's Basic credentials, {@code POST /api/nurpc/v9/licences/listAvailableLicences} and the relay's
 * {@code GET /api/cls/v1/available} answer {@code {"availableProfiles": [the profiles]}}; else 401.
 */
public class NmsStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PASSWORD = "standin";

    private final JsonNode state;
    private final String fingerprint;
    private final HttpsServer server;

    public NmsStandIn(int port, File dataFolder) throws Exception {
        state = JSON.readTree(new File(dataFolder, "nms.json"));
        File keyStoreFile = new File(dataFolder, "nms.p12");
        keyStoreFile.delete();
        KeyStore keyStore = SelfSignedHttps.keyStore(keyStoreFile, "nms", PASSWORD);
        fingerprint = SelfSignedHttps.fingerprint(keyStore, "nms");
        server = SelfSignedHttps.server(port, keyStore, PASSWORD);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Lower-case hex SHA-256 of the certificate, as the licence source's whitelist takes it. */
    public String getFingerprint() {
        return fingerprint;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status;
        byte[] body = new byte[0];
        if (!(method.equals("POST") && path.equals("/api/nurpc/v9/licences/listAvailableLicences"))
                && !(method.equals("GET") && path.equals("/api/cls/v1/available"))) {
            status = 404;
        } else if (!signedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"NMS\"");
        } else {
            status = 200;
            body = JSON.writeValueAsBytes(Map.of("availableProfiles", state.path("profiles")));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private boolean signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonNode password = state.path("users").get(credentials[0]);
        return credentials.length == 2 && password != null && password.asText().equals(credentials[1]);
    }

    public static void main(String[] args) throws Exception {
        NmsStandIn nms = new NmsStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("NMS stand-in on https://localhost:" + nms.getPort() + ", certificate fingerprint " + nms.getFingerprint());
    }
}
