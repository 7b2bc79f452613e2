/*
 * Runs one scheduler from jobs-test.yml on a new temporary store, next to an in-memory LDAP
 * directory on a loopback port, and calls its HTTP API with the JDK HttpClient in a fixed order.
 * The tests share state through static fields and the server's own data. The first stores the
 * admin token that later tests send. The second registers the LDAP user service named "Directory"
 * that the fifth signs in against. Run alone or out of order, these steps fail. The directory
 * starts before the first test and is shut down after the last.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Sign-in and identity: login methods, password login against the internal scope and an
 * LDAP scope (UnboundID's in-memory directory, shaped like Active Directory), session refresh and
 * logout, API keys and security policies.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    /**
     * Used as the login name itself, so the Directory scope must accept a full DN as the username.
     */
    private static final String JANE_DN = "cn=Jane Doe,ou=people,dc=example,dc=com";
    /**
     * The group's member attribute holds the user's DN. The fifth test grants rights to this group
     * DN only, so that grant reaches the user only if the server finds this membership in the
     * directory.
     */
    private static final String GROUP_DN = "cn=Case Team,ou=groups,dc=example,dc=com";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static InMemoryDirectoryServer directory;

    /**
     * The path supplier makes a new temporary directory, so the run starts without users, keys or
     * policies from earlier runs. The grace period is zeroed so that a token ended by logout gets
     * no added time of acceptance, which the logout test relies on.
     */
    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(SchedulerApplication.class,
            ResourceHelpers.resourceFilePath("jobs-test.yml"),
            ConfigOverride.config("sqliteStoresPath", () -> {
                try {
                    return Files.createTempDirectory("signin-test").resolve("stores").toString();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }),
            ConfigOverride.config("expiredAuthTokenGracePeriod", "0"));

    /**
     * Set by the first test and reused by the second, fourth and fifth. If it is still null, send
     * adds no Authorization header and those calls are refused.
     */
    private static String adminToken;

    /**
     * Targets the app's local port under /api. A null body sends no body and no Content-Type, and
     * a null bearer sends no Authorization header, which is how unauthenticated calls are made.
     * Bodies go through the shared ObjectMapper, so maps become JSON objects.
     */
    private static HttpResponse<String> send(String method, String path, String bearer, Object body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
        if (body != null)
            builder.header("Content-Type", "application/json");
        if (bearer != null)
            builder.header("Authorization", "Bearer " + bearer);
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> ok(HttpResponse<String> response) throws Exception {
        // Integer division accepts any 2xx, e.g. 204 / 100 = 2. The failure message carries the
        // URI and body.
        assertEquals(2, response.statusCode() / 100, () -> response.uri() + ": " + response.body());
        // Expects a JSON object. Jackson throws on an empty body, so this is only for calls that
        // answer with content.
        return JSON.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
    }

    /**
     * The scope names the user service to check against: "Internal" or the name given to a
     * registered service.
     */
    private static HttpResponse<String> signIn(String scope, String username, String password) throws Exception {
        return send("POST", "/v1/users/password", null, Map.of("scope", scope, "username", username, "password", password));
    }

    /**
     * Active Directory answers nested group membership through the in-chain matching rule, which
     * the in-memory server lacks: the directory here reads it as plain membership.
     */
    private static Filter withoutInChainRule(Filter filter) {
        // Only an extensible match with this exact rule ID becomes an equality filter on the same
        // attribute and value. A group search then matches direct members only.
        if (filter.getFilterType() == Filter.FILTER_TYPE_EXTENSIBLE_MATCH && "1.2.840.113556.1.4.1941".equals(filter.getMatchingRuleID()))
            return Filter.createEqualityFilter(filter.getAttributeName(), filter.getAssertionValue());
        // AND filters are rebuilt component by component, so the rule is replaced when nested in a
        // conjunction too. Every other filter type, OR and NOT included, is returned unchanged.
        if (filter.getFilterType() == Filter.FILTER_TYPE_AND) {
            List<Filter> components = new ArrayList<>();
            for (Filter component : filter.getComponents())
                components.add(withoutInChainRule(component));
            return Filter.createANDFilter(components);
        }
        return filter;
    }

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checks in the in-memory server, so entries can carry
        // objectCategory, objectGuid and the user and group classes without matching definitions.
        config.setSchema(null);
        // Port 0 lets the system pick a free port. The second test reads it back with
        // getListenPort when registering the service.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                // The intercepted request is read-only, so the filter is set on a duplicate, which
                // then replaces it before the search runs.
                SearchRequest searchRequest = request.getRequest().duplicate();
                searchRequest.setFilter(withoutInChainRule(searchRequest.getFilter()));
                request.setRequest(searchRequest);
            }
        });
        directory = new InMemoryDirectoryServer(config);
        // The base entry and both organizational units go in first, because the in-memory server
        // rejects an entry whose parent does not exist.
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // userPassword lets a simple bind with this DN succeed. objectGuid gets a 16-byte binary
        // value.
        directory.add(new Entry(JANE_DN, new Attribute("objectClass", "user"), new Attribute("objectCategory", "person"),
                new Attribute("name", "Jane Doe"), new Attribute("distinguishedName", JANE_DN), new Attribute("userPassword", "jane-secret"),
                new Attribute("objectGuid", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16})));
        directory.add(new Entry(GROUP_DN, new Attribute("objectClass", "group"), new Attribute("objectCategory", "group"),
                new Attribute("distinguishedName", GROUP_DN), new Attribute("member", JANE_DN)));
        // Listening starts only after every entry is added, so the first connection sees the whole
        // tree.
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        // true also closes any client connections still open.
        directory.shutDown(true);
    }

    @Test
    @Order(1)
    void passwordLoginAgainstInternalScope() throws Exception {
        assertEquals(401, signIn("Internal", "admin", "wrong").statusCode());
        Map<String, Object> session = ok(signIn("Internal", "admin", "admin"));
        adminToken = (String) session.get("token");
        assertEquals("admin", session.get("name"));
        // The same endpoint is asked with and without the token, so the 200 comes from the session
        // and not from open access.
        assertEquals(200, send("GET", "/v1/scheduler/security/policies", adminToken, null).statusCode());
        assertEquals(401, send("GET", "/v1/scheduler/security/policies", null, null).statusCode());
    }

    @Test
    @Order(2)
    void discoverLoginMethodsAndSignInAgainstLdap() throws Exception {
        // Gives the application the test licence before the LDAP service is added. The app is
        // shared, so the licence stays for the later tests.
        TestLicence.give(APP.getApplication());
        // enableAuthentication makes the service a sign-in scope, and synchronizeUsers false keeps
        // it from importing users. It connects to the loopback listener without TLS.
        ok(send("POST", "/v1/scheduler/users/userService/ldap", adminToken, Map.of("name", "Directory", "enabled", true,
                "enableAuthentication", true, "synchronizeUsers", false, "ldapHost", "localhost", "ldapPort", directory.getListenPort(),
                "secureLdap", false, "domainDn", "dc=example,dc=com")));

        // Asked without a token. Exact map equality means any scope besides these two would fail
        // the test.
        assertEquals(Map.of("Internal", "UsernamePassword", "Directory", "UsernamePassword"),
                JSON.readValue(send("GET", "/v1/authMethods", null, null).body(), new TypeReference<Map<String, String>>() {}));

        // Only a non-2xx answer is required for a wrong LDAP password, not one exact code.
        assertNotEquals(2, signIn("Directory", JANE_DN, "wrong").statusCode() / 100);
        Map<String, Object> session = ok(signIn("Directory", JANE_DN, "jane-secret"));
        assertEquals("Jane Doe", session.get("name"));
        // A call with the LDAP session's token shows the token is accepted after sign-in.
        assertEquals(200, send("GET", "/v1/users/features", (String) session.get("token"), null).statusCode());
    }

    @Test
    @Order(3)
    void sessionRefreshAndLogout() throws Exception {
        // A separate internal session, so logging it out leaves adminToken usable for the later
        // tests.
        String token = (String) ok(signIn("Internal", "admin", "admin")).get("token");
        String refreshed = (String) ok(send("POST", "/v1/users/refresh", token, null)).get("token");
        assertNotNull(refreshed);
        assertEquals(200, send("GET", "/v1/scheduler/security/policies", refreshed, null).statusCode());

        ok(send("DELETE", "/v1/users", refreshed, null));
        // A short pause before the check, so the logout has taken effect when the refreshed token
        // is tried.
        Thread.sleep(20);
        assertEquals(401, send("GET", "/v1/scheduler/security/policies", refreshed, null).statusCode());
    }

    @Test
    @Order(4)
    void apiKeys() throws Exception {
        Map<String, Object> apiKey = ok(send("POST", "/v1/scheduler/security/apiKey", adminToken, Map.of("name", "Scripts", "validityDays", 30)));
        // The API key is sent as "id:secret" in the Bearer header, where a session token would go.
        String credential = apiKey.get("id") + ":" + apiKey.get("secret");
        String listed = send("GET", "/v1/scheduler/security/apiKey", credential, null).body();
        assertTrue(listed.contains("\"Scripts\""), listed);
        // The listing shows the key's name but must never echo the secret returned at creation.
        assertTrue(!listed.contains((String) apiKey.get("secret")), "secrets are not listed");

        assertEquals(2, send("DELETE", "/v1/scheduler/security/apiKey/" + apiKey.get("id"), adminToken, null).statusCode() / 100);
        // After the key is deleted, the same credential is refused with 401.
        assertEquals(401, send("GET", "/v1/scheduler/security/apiKey", credential, null).statusCode());
    }

    @Test
    @Order(5)
    void securityPoliciesGrantAndRevoke() throws Exception {
        // The default policy lets every signed-in user do anything; narrowed to the admin, Jane may no longer add clients.
        ok(send("PUT", "/v1/scheduler/security/policies/84884db3-ca7f-3f1a-068b-239374b82ba2", adminToken,
                Map.of("principals", List.of(Map.of("identifierType", "INTERNAL_USERNAME", "identifierName", "admin")))));
        // A new LDAP session after the default policy is narrowed. 403 rather than 401 shows the
        // user is signed in but lacks permission.
        String janeToken = (String) ok(signIn("Directory", JANE_DN, "jane-secret")).get("token");
        assertEquals(403, send("POST", "/v1/scheduler/client", janeToken, Map.of("name", "Jane's Client")).statusCode());

        // The grant names only the group DN. The user's add succeeding afterwards shows the server
        // matched the user to the group through the directory's member attribute.
        Map<String, Object> policy = ok(send("POST", "/v1/scheduler/security/policies", adminToken, Map.of("name", "Case team clients", "enabled", true,
                "principals", List.of(Map.of("identifierType", "LDAP_GROUP_DN", "identifierName", GROUP_DN)),
                "scope", List.of(Map.of("identifierType", "BUILTIN", "identifierName", "ALL_CLIENTS")),
                "permissions", List.of("VIEW", "MODIFY"))));
        ok(send("POST", "/v1/scheduler/client", janeToken, Map.of("name", "Jane's Client")));

        assertEquals(2, send("DELETE", "/v1/scheduler/security/policies/" + policy.get("id"), adminToken, null).statusCode() / 100);
        // The same token is refused once the policy is gone, so permissions are checked on each
        // request, not fixed at sign-in.
        assertEquals(403, send("POST", "/v1/scheduler/client", janeToken, Map.of("name", "Jane's Other Client")).statusCode());
    }
}
