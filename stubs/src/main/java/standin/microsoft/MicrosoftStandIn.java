/*
 * Answers OpenID sign-in, token and Graph requests from one process that keeps every code, token,
 * eDiscovery case and operation in memory only, so all of them are lost when it stops. It signs
 * tokens with an RSA key made anew at each start, so tokens from an earlier run no longer verify
 * against its key set. Unlike Entra ID, it asks for no password or consent: a login_hint naming a
 * known user by id, principal name or mail signs that user in at once. Graph users and groups come
 * from the fixed directory file rather than a live tenant. eDiscovery operations advance only when
 * they are polled, instead of running on their own.
 */
package standin.microsoft;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for Microsoft Entra ID and Microsoft Graph, as the scheduler calls them: OpenID discovery, authorize, token
 * (authorization code with or without PKCE, refresh token, client credentials; RS256 tokens signed by a key made at
 * start and served as JWKS), userinfo; Graph users, me, memberOf, groups and sites; and Graph eDiscovery as a small
 * working replacement (cases, custodians and sources, review sets, searches, operations whose status progresses on
 * each read, and exports that write the review set's files into the Azure container and SAS token they are given).
 * Generic OIDC services may use the same discovery document. Usage: {@code MicrosoftStandIn <port> <data folder>}.
 * The data folder holds directory.json (clients, users, groups; written with a small default when missing) and
 * content/&lt;mail&gt;/ with the files of each mailbox, which searches find and exports write.
 */
public class MicrosoftStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String EDISCOVERY_SCOPE = "ediscovery.readwrite.all";
    /** Group sites count as made when the stand-in starts. */
    private static final String STARTED = Instant.now().toString();

    private final Path data;
    private final KeyPair key;
    private final String kid = UUID.randomUUID().toString();
    private final Map<String, String> clients;
    private final List<Map<String, Object>> users;
    private final List<Map<String, Object>> groups;
    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new ConcurrentHashMap<>();
    /** Access token to its grant: user (null for an application), scope, expiry. */
    private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Case> cases = new ConcurrentHashMap<>();
    private final HttpClient blobClient;

    private static class Case {
        final Map<String, Object> json = new LinkedHashMap<>();
        final List<Map<String, Object>> custodians = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> custodianSources = new LinkedHashMap<>();
        final List<Map<String, Object>> nonCustodialSources = new ArrayList<>();
        final List<Map<String, Object>> reviewSets = new ArrayList<>();
        final Map<String, List<Path>> reviewSetItems = new LinkedHashMap<>();
        final List<Map<String, Object>> searches = new ArrayList<>();
        final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
        final Map<String, Runnable> onSuccess = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new MicrosoftStandIn(Path.of(args.length > 1 ? args[1] : "data/microsoft")).start(port);
        System.out.println("Microsoft stand-in listening on http://localhost:" + port);
    }

    @SuppressWarnings("unchecked")
    public MicrosoftStandIn(Path data) throws Exception {
        this.data = data;
        Path directory = data.resolve("directory.json");
        if (!Files.exists(directory)) {
            Files.createDirectories(data);
            Files.writeString(directory, "{\"clients\": {\"scheduler\": \"scheduler-secret\"},\n"
                    + " \"users\": [{\"id\": \"11111111-0000-0000-0000-000000000001\", \"userPrincipalName\": \"adele@contoso.example\", \"mail\": \"adele@contoso.example\", \"displayName\": \"Adele Vance\", \"userType\": \"Member\", \"memberOf\": [\"legal\"]},\n"
                    + "  {\"id\": \"11111111-0000-0000-0000-000000000002\", \"userPrincipalName\": \"alex@contoso.example\", \"mail\": \"alex@contoso.example\", \"displayName\": \"Alex Wilber\", \"userType\": \"Member\", \"memberOf\": []},\n"
                    + "  {\"id\": \"11111111-0000-0000-0000-000000000003\", \"userPrincipalName\": \"guest_fabrikam.example#EXT#@contoso.example\", \"mail\": \"guest@fabrikam.example\", \"displayName\": \"Guest\", \"userType\": \"Guest\", \"memberOf\": []}],\n"
                    + " \"groups\": [{\"id\": \"legal\", \"displayName\": \"Legal\", \"mail\": \"legal@contoso.example\", \"groupTypes\": [\"Unified\"]}]}\n");
        }
        Map<String, Object> dir = JSON.readValue(directory.toFile(), new TypeReference<Map<String, Object>>() {});
        clients = (Map<String, String>) dir.get("clients");
        users = (List<Map<String, Object>>) dir.get("users");
        groups = (List<Map<String, Object>>) dir.get("groups");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        // The export writes with the SAS token it is given over the container's own scheme; the storage's
        // self-signed certificate is accepted.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        blobClient = HttpClient.newBuilder().sslContext(ssl).build();
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, Map.of("error", Map.of("code", "InternalServerError", "message", String.valueOf(e))));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String[] parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8)).toArray(String[]::new);
        String lower = path.toLowerCase(Locale.ROOT);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (lower.endsWith("/.well-known/openid-configuration")) {
            String issuer = base + "/" + parts[0] + (lower.contains("/v2.0/") ? "/v2.0" : "");
            String oauth = base + "/" + parts[0] + "/oauth2/" + (lower.contains("/v2.0/") ? "v2.0/" : "");
            send(exchange, 200, Map.of("issuer", issuer, "authorization_endpoint", oauth + "authorize", "token_endpoint", oauth + "token",
                    "userinfo_endpoint", base + "/oidc/userinfo", "end_session_endpoint", oauth + "logout", "jwks_uri", base + "/discovery/keys",
                    "response_types_supported", List.of("code"), "id_token_signing_alg_values_supported", List.of("RS256")));
        } else if (lower.equals("/discovery/keys")) {
            RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
            send(exchange, 200, Map.of("keys", List.of(Map.of("kty", "RSA", "use", "sig", "alg", "RS256", "kid", kid,
                    "n", b64(unsigned(publicKey.getModulus())), "e", b64(unsigned(publicKey.getPublicExponent()))))));
        } else if (lower.endsWith("/oauth2/authorize") || lower.endsWith("/oauth2/v2.0/authorize")) {
            authorize(exchange, query);
        } else if (lower.endsWith("/oauth2/token") || lower.endsWith("/oauth2/v2.0/token")) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
                    base + "/" + parts[0] + (lower.contains("/v2.0/") ? "/v2.0" : ""));
        } else if (lower.endsWith("/oauth2/logout") || lower.endsWith("/oauth2/v2.0/logout")) {
            String redirect = query.get("post_logout_redirect_uri");
            if (redirect == null) {
                send(exchange, 200, Map.of("signedOut", true));
            } else {
                exchange.getResponseHeaders().add("Location", redirect);
                exchange.sendResponseHeaders(302, -1);
            }
        } else if (lower.equals("/oidc/userinfo")) {
            Map<String, Object> grant = grant(exchange);
            Map<String, Object> user = grant == null ? null : user((String) grant.get("user"));
            if (user == null) {
                send(exchange, 401, Map.of("error", "invalid_token"));
            } else {
                send(exchange, 200, Map.of("sub", user.get("id"), "name", user.get("displayName"), "preferred_username", user.get("userPrincipalName"),
                        "email", user.get("mail"), "groups", memberOf(user).stream().map(g -> g.get("displayName")).collect(Collectors.toList())));
            }
        } else if (parts.length > 1 && (parts[0].equals("v1.0") || parts[0].equals("beta"))) {
            Map<String, Object> grant = grant(exchange);
            if (grant == null) {
                send(exchange, 401, error("InvalidAuthenticationToken", "Access token is missing, invalid or expired."));
                return;
            }
            graph(exchange, method, Arrays.copyOfRange(parts, 1, parts.length), query, grant, base + "/" + parts[0]);
        } else {
            send(exchange, 404, error("NotFound", path));
        }
    }

    // ---- sign-in ----

    /** Without login_hint the sign-in page asks for the user; with it the user is signed in and the code is posted back. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String clientId = query.get("client_id");
        String redirect = query.get("redirect_uri");
        if (!clients.containsKey(clientId) || redirect == null) {
            send(exchange, 400, Map.of("error", "invalid_request", "error_description", "Unknown client or no redirect_uri"));
            return;
        }
        String hint = query.get("login_hint");
        StringBuilder html = new StringBuilder("<html><body>");
        if (hint == null) {
            html.append("<form method=\"get\">");
            query.forEach((k, v) -> html.append(hidden(k, v)));
            html.append("Sign in: <input name=\"login_hint\"><input type=\"submit\"></form>");
        } else {
            Map<String, Object> user = user(hint);
            html.append("<form method=\"post\" action=\"").append(escape(redirect)).append("\">");
            if (user == null) {
                html.append(hidden("error", "access_denied")).append(hidden("error_description", "Unknown user " + hint));
            } else {
                String code = UUID.randomUUID().toString();
                Map<String, Object> grant = new LinkedHashMap<>();
                grant.put("user", user.get("id"));
                grant.put("clientId", clientId);
                grant.put("redirect", redirect);
                grant.put("scope", query.getOrDefault("scope", ""));
                grant.put("nonce", query.get("nonce"));
                grant.put("challenge", query.get("code_challenge"));
                codes.put(code, grant);
                html.append(hidden("code", code));
            }
            if (query.get("state") != null)
                html.append(hidden("state", query.get("state")));
            html.append("</form><script>document.forms[0].submit()</script>");
        }
        byte[] body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Tokens carry the issuer of the tenant's discovery document the token endpoint belongs to. */
    private void token(HttpExchange exchange, Map<String, String> form, String issuer) throws Exception {
        String clientId = form.get("client_id");
        String secret = form.get("client_secret");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] basic = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = basic[0];
            secret = basic.length > 1 ? basic[1] : null;
        }
        // Only a shared secret authenticates the client, sent either as client_secret in the form
        // or in a Basic header. Entra ID also accepts certificate-based client assertions; here
        // such a request has no secret and gets invalid_client.
        if (clientId == null || secret == null || !secret.equals(clients.get(clientId))) {
            send(exchange, 401, Map.of("error", "invalid_client", "error_description", "Client authentication failed"));
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        Map<String, Object> grant;
        switch (grantType) {
            case "authorization_code":
                grant = codes.remove(String.valueOf(form.get("code")));
                if (grant == null || !clientId.equals(grant.get("clientId")) || !grant.get("redirect").equals(form.get("redirect_uri"))) {
                    send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Unknown or used code, or another client or redirect_uri"));
                    return;
                }
                if (grant.get("challenge") != null && (form.get("code_verifier") == null || !grant.get("challenge")
                        .equals(b64(MessageDigest.getInstance("SHA-256").digest(form.get("code_verifier").getBytes(StandardCharsets.US_ASCII)))))) {
                    send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "PKCE code_verifier does not match"));
                    return;
                }
                break;
            case "refresh_token":
                // Refresh tokens are single-use here, because redeeming one removes it from the
                // map. Entra ID leaves a redeemed refresh token valid until it expires or is
                // revoked. The refreshed grant also keeps its original scope, and any scope sent
                // with the refresh request is ignored.
                grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                if (grant == null || !clientId.equals(grant.get("clientId"))) {
                    send(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Unknown refresh token"));
                    return;
                }
                break;
            case "client_credentials":
                grant = new LinkedHashMap<>();
                grant.put("clientId", clientId);
                // The requested scope is copied as given into the scp claim below. Entra ID
                // expects a client-credentials scope of the form resource/.default and issues
                // app-only tokens that carry a roles claim instead of scp.
                grant.put("scope", form.getOrDefault("scope", ""));
                break;
            default:
                send(exchange, 400, Map.of("error", "unsupported_grant_type"));
                return;
        }
        long now = Instant.now().getEpochSecond();
        Map<String, Object> user = user((String) grant.get("user"));
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        // The access token's audience is the client id. Entra ID sets the aud of an access token
        // to the resource it is for, such as Graph, so a client that checks the audience sees a
        // difference.
        claims.put("aud", clientId);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (user != null) {
            claims.put("sub", user.get("id"));
            claims.put("oid", user.get("id"));
            claims.put("upn", user.get("userPrincipalName"));
            claims.put("preferred_username", user.get("userPrincipalName"));
            claims.put("name", user.get("displayName"));
        }
        claims.put("scp", grant.get("scope"));
        String accessToken = jwt(claims);
        Map<String, Object> tokenGrant = new LinkedHashMap<>(grant);
        tokenGrant.put("exp", now + 3600);
        accessTokens.put(accessToken, tokenGrant);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("token_type", "Bearer");
        response.put("scope", grant.get("scope"));
        response.put("expires_in", 3600);
        response.put("access_token", accessToken);
        if (user != null) {
            Map<String, Object> idClaims = new LinkedHashMap<>(claims);
            idClaims.remove("scp");
            idClaims.put("email", user.get("mail"));
            if (grant.get("nonce") != null)
                idClaims.put("nonce", grant.get("nonce"));
            response.put("id_token", jwt(idClaims));
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            response.put("refresh_token", refreshToken);
        }
        send(exchange, 200, response);
    }

    private Map<String, Object> grant(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        Map<String, Object> grant = accessTokens.get(authorization.substring(7));
        // A bearer token counts only if this process issued it and still holds it in accessTokens.
        // Its signature is never checked; the lookup alone decides.
        return grant == null || ((Number) grant.get("exp")).longValue() < Instant.now().getEpochSecond() ? null : grant;
    }

    private String jwt(Map<String, Object> claims) {
        return JWT.create().withKeyId(kid).withPayload(claims).sign(Algorithm.RSA256((RSAPublicKey) key.getPublic(), (RSAPrivateKey) key.getPrivate()));
    }

    // ---- Graph ----

    private void graph(HttpExchange exchange, String method, String[] p, Map<String, String> query, Map<String, Object> grant, String graphBase) throws Exception {
        String first = p[0].toLowerCase(Locale.ROOT);
        Map<String, Object> me = user((String) grant.get("user"));
        if (method.equals("GET") && first.equals("me") && me != null) {
            if (p.length == 1) {
                send(exchange, 200, directoryObject(me, "user"));
            } else if (p[1].equalsIgnoreCase("memberOf")) {
                send(exchange, 200, Map.of("value", memberOf(me).stream().map(g -> directoryObject(g, "group")).collect(Collectors.toList())));
            }
        } else if (method.equals("GET") && first.equals("users") && p.length == 1) {
            // Only two fragments of $filter are recognised, the Member user type and the presence
            // of mail. Any other filter, and $select, $top and $orderby, are ignored, and every
            // user is returned in one page with no @odata.nextLink. Graph applies these options
            // and pages large user lists.
            String filter = query.getOrDefault("$filter", "");
            send(exchange, 200, Map.of("value", users.stream()
                    .filter(u -> !filter.contains("userType eq 'Member'") || "Member".equals(u.get("userType")))
                    .filter(u -> !filter.contains("mail ge") || u.get("mail") != null)
                    .map(u -> directoryObject(u, "user")).collect(Collectors.toList())));
        } else if (method.equals("GET") && first.equals("groups")) {
            if (p.length == 1) {
                send(exchange, 200, Map.of("value", groups.stream().map(g -> directoryObject(g, "group")).collect(Collectors.toList())));
            } else {
                // GET /groups/{id} answers with the group's made-up site, not with the group
                // itself. On Graph that path returns the group, and the group's site lives under
                // /groups/{id}/sites/root.
                Map<String, Object> group = groups.stream().filter(g -> g.get("id").equals(p[1])).findFirst().orElse(null);
                if (group == null)
                    send(exchange, 404, error("ResourceNotFound", "Group " + p[1]));
                else
                    send(exchange, 200, site(group, graphBase));
            }
        } else if (method.equals("GET") && first.equals("sites")) {
            send(exchange, 200, Map.of("value", groups.stream().map(g -> site(g, graphBase)).collect(Collectors.toList())));
        } else if ((first.equals("security") && p.length > 2 && p[2].equalsIgnoreCase("eDiscoveryCases"))
                || (first.equals("compliance") && p.length > 2 && p[2].equalsIgnoreCase("cases"))) {
            // The scope check is a case-insensitive substring test on the grant's scope string, so
            // any scope text that contains the eDiscovery name passes.
            if (!String.valueOf(grant.get("scope")).toLowerCase(Locale.ROOT).contains(EDISCOVERY_SCOPE)) {
                send(exchange, 403, error("Forbidden", "The token lacks the eDiscovery.ReadWrite.All scope"));
                return;
            }
            synchronized (cases) {
                ediscovery(exchange, method, Arrays.copyOfRange(p, 3, p.length), query, me, graphBase);
            }
        } else {
            send(exchange, 404, error("ResourceNotFound", String.join("/", p)));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> memberOf(Map<String, Object> user) {
        List<Object> ids = (List<Object>) user.getOrDefault("memberOf", List.of());
        return groups.stream().filter(g -> ids.contains(g.get("id"))).collect(Collectors.toList());
    }

    private static Map<String, Object> directoryObject(Map<String, Object> object, String type) {
        Map<String, Object> json = new LinkedHashMap<>(object);
        json.remove("memberOf");
        json.put("@odata.type", "#microsoft.graph." + type);
        return json;
    }

    private static Map<String, Object> site(Map<String, Object> group, String graphBase) {
        String name = String.valueOf(group.get("displayName")).replaceAll("[^A-Za-z0-9]", "");
        return Map.of("id", "site-" + group.get("id"), "displayName", group.get("displayName"), "name", name,
                "webUrl", graphBase.replaceAll("/(v1\\.0|beta)$", "") + "/sites/" + name, "createdDateTime", STARTED);
    }

    @SuppressWarnings("unchecked")
    private void ediscovery(HttpExchange exchange, String method, String[] p, Map<String, String> query, Map<String, Object> me, String graphBase) throws Exception {
        if (p.length == 0) {
            if (method.equals("POST")) {
                Case c = new Case();
                c.json.putAll(body(exchange));
                c.json.put("id", UUID.randomUUID().toString());
                c.json.put("status", "active");
                c.json.put("createdDateTime", Instant.now().toString());
                if (me != null)
                    c.json.put("createdBy", Map.of("user", Map.of("id", me.get("id"), "displayName", me.get("displayName"))));
                cases.put((String) c.json.get("id"), c);
                send(exchange, 201, c.json);
            } else {
                String filter = query.getOrDefault("$filter", "");
                send(exchange, 200, Map.of("value", cases.values().stream().map(c -> c.json)
                        .filter(json -> !filter.contains("status eq 'active'") || "active".equals(json.get("status"))).collect(Collectors.toList())));
            }
            return;
        }
        Case c = cases.get(p[0]);
        if (c == null) {
            send(exchange, 404, error("NotFound", "Case " + p[0]));
            return;
        }
        String what = p.length > 1 ? p[1].toLowerCase(Locale.ROOT) : "";
        String where = method + " " + what + " " + p.length;
        if (p.length == 1 && method.equals("DELETE")) {
            cases.remove(p[0]);
            send(exchange, 204, null);
        } else if (where.equals("PATCH settings 2")) {
            c.json.put("settings", body(exchange));
            send(exchange, 204, null);
        } else if (where.equals("POST close 2")) {
            c.json.put("status", "closed");
            c.json.put("closedDateTime", Instant.now().toString());
            send(exchange, 204, null);
        } else if (what.equals("custodians")) {
            if (where.equals("POST custodians 2")) {
                Map<String, Object> custodian = created(body(exchange));
                custodian.put("status", "active");
                c.custodians.add(custodian);
                c.custodianSources.put((String) custodian.get("id"), new ArrayList<>());
                send(exchange, 201, custodian);
            } else if (p.length == 2) {
                send(exchange, 200, Map.of("value", c.custodians));
            } else {
                List<Map<String, Object>> sources = c.custodianSources.get(p[2]);
                if (sources == null || p.length != 4) {
                    send(exchange, 404, error("NotFound", "Custodian " + p[2]));
                } else if (method.equals("POST")) {
                    Map<String, Object> source = created(body(exchange));
                    source.put("kind", p[3].toLowerCase(Locale.ROOT));
                    source.put("holdStatus", "notApplied");
                    if (source.get("email") != null && String.valueOf(source.get("includedSources")).contains("site"))
                        source.put("siteWebUrl", graphBase.replaceAll("/(v1\\.0|beta)$", "") + "/personal/" + String.valueOf(source.get("email")).replaceAll("[^A-Za-z0-9]", "_"));
                    sources.add(source);
                    send(exchange, 201, source);
                } else {
                    send(exchange, 200, Map.of("value", sources.stream().filter(s -> s.get("kind").equals(p[3].toLowerCase(Locale.ROOT))).collect(Collectors.toList())));
                }
            }
        } else if (what.equals("noncustodialdatasources") && p.length == 2) {
            if (method.equals("POST")) {
                Map<String, Object> source = created(body(exchange));
                source.put("holdStatus", "notApplied");
                c.nonCustodialSources.add(source);
                send(exchange, 201, source);
            } else {
                send(exchange, 200, Map.of("value", c.nonCustodialSources));
            }
        } else if (what.equals("searches")) {
            if (where.equals("POST searches 2")) {
                Map<String, Object> search = created(body(exchange));
                c.searches.add(search);
                send(exchange, 201, search);
            } else if (method.equals("DELETE") && p.length == 3 && c.searches.removeIf(s -> s.get("id").equals(p[2]))) {
                send(exchange, 204, null);
            } else {
                send(exchange, 404, error("NotFound", "Search"));
            }
        } else if (what.equals("reviewsets")) {
            if (where.equals("POST reviewsets 2")) {
                Map<String, Object> reviewSet = created(body(exchange));
                reviewSet.put("queries", new ArrayList<Map<String, Object>>());
                c.reviewSets.add(reviewSet);
                c.reviewSetItems.put((String) reviewSet.get("id"), new ArrayList<>());
                send(exchange, 201, withoutQueries(reviewSet));
            } else if (p.length == 2) {
                send(exchange, 200, Map.of("value", c.reviewSets.stream().map(MicrosoftStandIn::withoutQueries).collect(Collectors.toList())));
            } else {
                Map<String, Object> reviewSet = c.reviewSets.stream().filter(r -> r.get("id").equals(p[2])).findFirst().orElse(null);
                String action = p.length > 3 ? p[3].toLowerCase(Locale.ROOT) : "";
                List<Map<String, Object>> queries = reviewSet == null ? null : (List<Map<String, Object>>) reviewSet.get("queries");
                if (reviewSet == null) {
                    send(exchange, 404, error("NotFound", "Review set " + p[2]));
                } else if (method.equals("POST") && action.equals("addtoreviewset")) {
                    Map<String, Object> body = body(exchange);
                    Map<String, Object> search = c.searches.stream().filter(s -> s.get("id").equals(((Map<String, Object>) body.get("search")).get("id"))).findFirst().orElse(null);
                    if (search == null) {
                        send(exchange, 400, error("BadRequest", "Unknown search"));
                        return;
                    }
                    // Adding to a review set only records the paths of matching mailbox files once
                    // the operation completes; no item content is copied or indexed.
                    String op = operation(c, "addToReviewSet", () -> c.reviewSetItems.get(p[2]).addAll(search(c, search)));
                    accepted(exchange, graphBase, c, op);
                } else if (method.equals("POST") && (action.equals("export") || (action.equals("queries") && p.length == 6))) {
                    if (action.equals("queries") && queries.stream().noneMatch(q -> q.get("id").equals(p[4]))) {
                        send(exchange, 404, error("NotFound", "Query " + p[4]));
                        return;
                    }
                    Map<String, Object> body = body(exchange);
                    List<Path> items = c.reviewSetItems.get(p[2]);
                    String op = operation(c, "contentExport", () -> export(body, items));
                    accepted(exchange, graphBase, c, op);
                } else if (method.equals("GET") && action.equals("queries")) {
                    send(exchange, 200, Map.of("value", queries));
                } else {
                    send(exchange, 404, error("NotFound", String.join("/", p)));
                }
            }
        } else if (what.equals("operations") && method.equals("GET")) {
            if (p.length == 2) {
                send(exchange, 200, Map.of("value", c.operations.keySet().stream().map(id -> progress(c, id)).collect(Collectors.toList())));
            } else if (c.operations.containsKey(p[2])) {
                send(exchange, 200, progress(c, p[2]));
            } else {
                send(exchange, 404, error("NotFound", "Operation " + p[2]));
            }
        } else {
            send(exchange, 404, error("NotFound", String.join("/", p)));
        }
    }

    private static Map<String, Object> withoutQueries(Map<String, Object> reviewSet) {
        Map<String, Object> json = new LinkedHashMap<>(reviewSet);
        json.remove("queries");
        return json;
    }

    private static Map<String, Object> created(Map<String, Object> body) {
        Map<String, Object> object = new LinkedHashMap<>(body);
        object.put("id", UUID.randomUUID().toString());
        object.put("createdDateTime", Instant.now().toString());
        return object;
    }

    private String operation(Case c, String action, Runnable onSuccess) {
        Map<String, Object> op = created(Map.of());
        op.put("action", action);
        op.put("status", "notStarted");
        op.put("percentProgress", 0);
        c.operations.put((String) op.get("id"), op);
        c.onSuccess.put((String) op.get("id"), onSuccess);
        return (String) op.get("id");
    }

    private static void accepted(HttpExchange exchange, String graphBase, Case c, String op) throws IOException {
        exchange.getResponseHeaders().add("Location", graphBase.replaceAll("/v1\\.0$", "/beta") + "/security/cases/ediscoveryCases/" + c.json.get("id") + "/operations/" + op);
        exchange.sendResponseHeaders(202, -1);
    }

    /** Each read moves a running operation on by half; on reaching the end its work is done, and a failure fails it. */
    private Map<String, Object> progress(Case c, String id) {
        Map<String, Object> op = c.operations.get(id);
        String status = (String) op.get("status");
        // Progress depends only on reads, not on time. For example, the first GET moves notStarted
        // to running at 50; the second GET runs the stored work and reports succeeded at 100, or
        // failed if the work threw. A client therefore sees completion only after polling at least
        // twice. Later reads leave a finished operation unchanged.
        if (status.equals("notStarted")) {
            op.put("status", "running");
            op.put("percentProgress", 50);
        } else if (status.equals("running")) {
            try {
                c.onSuccess.remove(id).run();
                op.put("status", "succeeded");
                op.put("percentProgress", 100);
            } catch (RuntimeException e) {
                op.put("status", "failed");
                op.put("resultInfo", Map.of("code", "Failed", "message", String.valueOf(e.getMessage())));
            }
            op.put("completedDateTime", Instant.now().toString());
        }
        return op;
    }

    /** The mailbox files of the case's custodians and non-custodial mailboxes that hold a word of the content query. */
    @SuppressWarnings("unchecked")
    private List<Path> search(Case c, Map<String, Object> search) {
        List<String> mailboxes = new ArrayList<>();
        String scopes = String.valueOf(search.get("dataSourceScopes"));
        if (scopes.contains("allCaseCustodians"))
            c.custodianSources.values().forEach(list -> list.forEach(s -> mailboxes.add(String.valueOf(s.get("email")))));
        if (scopes.contains("allCaseNoncustodialDataSources"))
            c.nonCustodialSources.forEach(s -> mailboxes.add(String.valueOf(((Map<String, Object>) s.getOrDefault("dataSource", Map.of())).get("email"))));
        // The content query is cut into lowercase words, and AND, OR, NOT, * and null are dropped.
        // A file then matches if it contains any one remaining word as a plain substring. For
        // example, "contract AND budget" finds files containing either word, whereas the service's
        // keyword query language would apply the AND. An empty query matches every file of the
        // chosen mailboxes.
        List<String> words = Arrays.stream(String.valueOf(search.getOrDefault("contentQuery", "")).toLowerCase(Locale.ROOT).split("[\\s()\"]+"))
                .filter(w -> !w.isEmpty() && !List.of("and", "or", "not", "*", "null").contains(w)).collect(Collectors.toList());
        List<Path> items = new ArrayList<>();
        for (String mailbox : mailboxes) {
            Path folder = data.resolve("content").resolve(mailbox);
            if (!Files.isDirectory(folder))
                continue;
            try (Stream<Path> files = Files.walk(folder)) {
                files.filter(Files::isRegularFile).filter(f -> words.isEmpty() || contains(f, words)).forEach(items::add);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return items;
    }

    private static boolean contains(Path file, List<String> words) {
        try {
            String text = Files.readString(file).toLowerCase(Locale.ROOT);
            return words.stream().anyMatch(text::contains);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes each review set item to the container as &lt;outputName&gt;/&lt;mailbox&gt;/&lt;file&gt; with the SAS token. */
    private void export(Map<String, Object> body, List<Path> items) {
        String container = (String) body.get("azureBlobContainer");
        String sas = String.valueOf(body.get("azureBlobToken"));
        // The export needs an azureBlobContainer in the request body. Without one, the operation
        // fails when it is polled, not when it is posted, because the work runs only inside
        // progress.
        if (container == null)
            throw new IllegalStateException("No azureBlobContainer to export to");
        Path content = data.resolve("content");
        for (Path item : items) {
            String name = body.get("outputName") + "/" + content.relativize(item).toString().replace('\\', '/');
            String url = container + "/" + Arrays.stream(name.split("/")).map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
                    .collect(Collectors.joining("/")) + (sas.startsWith("?") ? sas : "?" + sas);
            try {
                HttpResponse<String> response = blobClient.send(HttpRequest.newBuilder(URI.create(url)).header("x-ms-blob-type", "BlockBlob")
                        .header("x-ms-version", "2021-12-02").PUT(HttpRequest.BodyPublishers.ofFile(item)).build(), HttpResponse.BodyHandlers.ofString());
                // Only status 201 from the blob PUT counts as success. Any other status, or an I/O
                // error, fails the whole export operation, and files written before the failure
                // stay in the container.
                if (response.statusCode() != 201)
                    throw new IllegalStateException("Writing " + name + " to the container: HTTP " + response.statusCode() + " " + response.body());
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Writing " + name + " to the container: " + e, e);
            }
        }
    }

    // ---- plumbing ----

    private Map<String, Object> user(String idOrName) {
        return idOrName == null ? null : users.stream().filter(u -> idOrName.equals(u.get("id")) || idOrName.equalsIgnoreCase((String) u.get("userPrincipalName"))
                || idOrName.equalsIgnoreCase((String) u.get("mail"))).findFirst().orElse(null);
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return bytes.length == 0 ? new LinkedHashMap<>() : JSON.readValue(bytes, new TypeReference<LinkedHashMap<String, Object>>() {});
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
