// Stand-in for the Nuix user management service (UMS), a sign-in service not available here.
package standin.ums;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain UMS over HTTP: {@code java standin.ums.UmsStandIn <port> <data folder>}. Its users come from
 * {@code <data folder>/users.json}: a list of
 * {@code {"name", "password", "emailAddress", "roles": [names], "groups": [{"name", "privileges": [names]}]}}.
 * Signing in ({@code POST /v1/authenticatedUsers}) checks the password and opens a session whose token
 * reads ({@code GET}) or ends ({@code DELETE /v1/authenticatedUser}) it and lists the users
 * ({@code GET /v1/users}); anything else is refused with 401.
 */
public class UmsStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, JsonNode> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UmsStandIn(int port, File dataFolder) throws IOException {
        File file = new File(dataFolder, "users.json");
        if (file.exists()) {
            for (JsonNode user : JSON.readTree(file)) {
                users.put(user.path("name").asText(), user);
            }
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("nuix-auth-token");
        String sessionUser = token == null ? null : sessions.get(token);
        Object answer = null;
        if (method.equals("POST") && path.endsWith("/v1/authenticatedUsers")) {
            JsonNode body = JSON.readTree(exchange.getRequestBody());
            JsonNode user = users.get(body.path("username").asText());
            if (user != null && user.path("password").asText().equals(body.path("password").asText())) {
                String newToken = UUID.randomUUID().toString();
                sessions.put(newToken, user.path("name").asText());
                answer = umsUser(user, newToken);
            }
        } else if (path.endsWith("/v1/authenticatedUser") && sessionUser != null) {
            if (method.equals("DELETE")) {
                sessions.remove(token);
                answer = JSON.createObjectNode();
            } else {
                answer = umsUser(users.get(sessionUser), token);
            }
        } else if (method.equals("GET") && path.endsWith("/v1/users") && sessionUser != null) {
            ArrayNode list = JSON.createArrayNode();
            users.values().forEach(user -> list.add(umsUser(user, null)));
            answer = list;
        }
        byte[] bytes = JSON.writeValueAsBytes(answer == null ? Map.of("userMessage", "Unauthorized") : answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The user as UMS answers it: name, e-mail, session token, roles and groups with their privileges. */
    private static ObjectNode umsUser(JsonNode user, String token) {
        ObjectNode umsUser = JSON.createObjectNode().put("name", user.path("name").asText())
                .put("emailAddress", user.path("emailAddress").asText(null)).put("nuixToken", token);
        ArrayNode roles = umsUser.putArray("roles");
        user.path("roles").forEach(role -> roles.addObject().put("name", role.asText()));
        ArrayNode groups = umsUser.putArray("groups");
        for (JsonNode group : user.path("groups")) {
            ObjectNode umsGroup = groups.addObject().put("name", group.path("name").asText());
            ArrayNode privileges = umsGroup.putArray("privileges");
            group.path("privileges").forEach(privilege -> privileges.addObject().put("name", privilege.asText()));
        }
        return umsUser;
    }

    public static void main(String[] args) throws IOException {
        UmsStandIn ums = new UmsStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("UMS stand-in on http://localhost:" + ums.getPort() + " with " + ums.users.size() + " users from "
                + new File(args[1], "users.json"));
    }
}
