/*
 * Answers EC2 query actions and Azure Resource Manager calls from in-memory maps, and issues
 * tokens, through one synchronized handler that routes each request by its path and body. EC2
 * instances change state lazily, only when a later request touches them. ARM resources are kept
 * under lower-cased ids and can be read back in any case. start must run before stop, because
 * start creates the server that stop uses.
 */
package standin.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import standin.SelfSignedHttps;


/**
 * Stand-in for the cloud services the scheduler's resource pools command: Amazon EC2 (AWS SDK v1
 * query protocol: DescribeInstances, RunInstances, Start/Stop/TerminateInstances) and Azure
 * Resource Manager (with the sign-in token the Azure SDK asks for first). One HTTPS port serves
 * both. Instances and resources live in memory; no machine is started: every machine answers with
 * the address given at start (the engine server on this machine, "127.0.0.1" meaning port 443).
 * At start it makes a self-signed certificate (keytool) in its data folder, and a trust store
 * (truststore.p12, password "changeit") holding it for the JVM that calls it.
 *
 * Usage: CloudStandIn <port> <data folder> [machine address, default 127.0.0.1]
 */
public class CloudStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/";

    private final String machineAddress;
    /** EC2 instances by id, in launch order. */
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    /** ARM resources by lower-case id. */
    private final Map<String, ObjectNode> resources = new TreeMap<>();
    private HttpsServer server;

    static class Instance {
        String id;
        String state;
        long changed;
        String templateId;
        Map<String, String> tags = new LinkedHashMap<>();
    }

    public CloudStandIn(String machineAddress) {
        this.machineAddress = machineAddress;
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn standIn = new CloudStandIn(args.length > 2 ? args[2] : "127.0.0.1");
        standIn.start(Integer.parseInt(args[0]), new File(args[1]));
        KeyStore store = SelfSignedHttps.keyStore(new File(args[1], "keystore.p12"), "cloud", "changeit");
        System.out.println("Cloud stand-in on https://localhost:" + standIn.server.getAddress().getPort()
                + ", machines at " + standIn.machineAddress + ", trust store " + new File(args[1], "truststore.p12") + ", certificate SHA-256 "
                + SelfSignedHttps.fingerprint(store, "cloud"));
    }

    /** Starts on the port (0 = any free one); answers the port. */
    public int start(int port, File dataFolder) throws Exception {
        File trustStore = new File(dataFolder, "truststore.p12");
        boolean made = !trustStore.exists();
        KeyStore store = SelfSignedHttps.keyStore(new File(dataFolder, "keystore.p12"), "cloud", "changeit");
        if (made) {
            SelfSignedHttps.keytool("-exportcert", "-alias", "cloud", "-keystore", new File(dataFolder, "keystore.p12").getPath(), "-storepass", "changeit",
                    "-file", new File(dataFolder, "cloud.cer").getPath());
            SelfSignedHttps.keytool("-importcert", "-noprompt", "-alias", "cloud", "-file", new File(dataFolder, "cloud.cer").getPath(), "-keystore",
                    trustStore.getPath(), "-storepass", "changeit", "-storetype", "PKCS12");
        }
        server = SelfSignedHttps.server(port, store, "changeit");
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/oauth2/v2.0/token")) {
                // Any request to this path gets a fresh random bearer token and its credentials
                // are never read, unlike the Microsoft identity platform, which rejects bad client
                // credentials.
                send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"ext_expires_in\":3600,\"access_token\":\""
                        + UUID.randomUUID() + "\"}");
            } else if (path.startsWith("/subscriptions")) {
                arm(exchange, method, path, body);
            } else if ("POST".equals(method) && body.contains("Action=")) {
                ec2(exchange, form(body));
            } else {
                send(exchange, 404, "application/json", "{\"error\":{\"code\":\"NotFound\",\"message\":\"" + method + " " + path + "\"}}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println("Cloud stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new TreeMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Values of a numbered list parameter: prefix.1, prefix.2, ... */
    private static List<String> list(Map<String, String> form, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; form.containsKey(prefix + "." + i); i++) {
            values.add(form.get(prefix + "." + i));
        }
        return values;
    }

    // ---- EC2 ----

    private void ec2(HttpExchange exchange, Map<String, String> form) throws IOException {
        String action = form.get("Action");
        StringBuilder xml = new StringBuilder();
        switch (action) {
            case "RunInstances": {
                // Launches exactly MinCount instances and ignores MaxCount, unlike EC2, which
                // launches as many as capacity allows up to MaxCount.
                int count = Integer.parseInt(form.getOrDefault("MinCount", "1"));
                // ownerId is always twelve zeros rather than the caller's account number.
                xml.append("<reservationId>r-").append(id()).append("</reservationId><ownerId>000000000000</ownerId><instancesSet>");
                for (int i = 0; i < count; i++) {
                    Instance instance = new Instance();
                    instance.id = "i-" + id();
                    instance.templateId = form.get("LaunchTemplate.LaunchTemplateId");
                    for (int t = 1; form.containsKey("TagSpecification." + t + ".ResourceType"); t++) {
                        if ("instance".equals(form.get("TagSpecification." + t + ".ResourceType"))) {
                            for (int k = 1; form.containsKey("TagSpecification." + t + ".Tag." + k + ".Key"); k++) {
                                instance.tags.put(form.get("TagSpecification." + t + ".Tag." + k + ".Key"), form.get("TagSpecification." + t + ".Tag." + k + ".Value"));
                            }
                        }
                    }
                    setState(instance, "pending");
                    instances.put(instance.id, instance);
                    instanceXml(xml, instance);
                }
                xml.append("</instancesSet>");
                break;
            }
            case "DescribeInstances": {
                List<String> ids = list(form, "InstanceId");
                for (String id : ids) {
                    if (!instances.containsKey(id)) {
                        ec2Error(exchange, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
                        return;
                    }
                }
                xml.append("<reservationSet>");
                // Terminated instances stay listed for as long as the process runs, unlike EC2,
                // which drops them from results after a while.
                for (Instance instance : instances.values()) {
                    advance(instance);
                    if ((ids.isEmpty() || ids.contains(instance.id)) && matches(instance, form)) {
                        // Each instance is listed in its own reservation, whose id reuses the
                        // instance id's suffix. Instances from one RunInstances call therefore
                        // show up separately, and not under the reservation id that call returned,
                        // as EC2 would show them.
                        xml.append("<item><reservationId>r-").append(instance.id.substring(2)).append("</reservationId><ownerId>000000000000</ownerId><instancesSet>");
                        instanceXml(xml, instance);
                        xml.append("</instancesSet></item>");
                    }
                }
                xml.append("</reservationSet>");
                break;
            }
            case "StartInstances":
            case "StopInstances":
            case "TerminateInstances": {
                List<String> ids = list(form, "InstanceId");
                for (String id : ids) {
                    if (!instances.containsKey(id)) {
                        ec2Error(exchange, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
                        return;
                    }
                }
                xml.append("<instancesSet>");
                for (String id : ids) {
                    Instance instance = instances.get(id);
                    advance(instance);
                    String previous = instance.state;
                    if (action.startsWith("Start") && previous.equals("stopped")) {
                        setState(instance, "pending");
                    } else if (action.startsWith("Stop") && (previous.equals("running") || previous.equals("pending"))) {
                        setState(instance, "stopping");
                    } else if (action.startsWith("Terminate") && !previous.equals("terminated")) {
                        setState(instance, "shutting-down");
                    } else if (!(action.startsWith("Start") && previous.equals("running") || action.startsWith("Stop") && previous.equals("stopped"))) {
                        ec2Error(exchange, "IncorrectInstanceState", "The instance '" + id + "' is in state " + previous);
                        return;
                    }
                    xml.append("<item><instanceId>").append(id).append("</instanceId><currentState>").append(stateXml(instance.state))
                            .append("</currentState><previousState>").append(stateXml(previous)).append("</previousState></item>");
                }
                xml.append("</instancesSet>");
                break;
            }
            default:
                ec2Error(exchange, "InvalidAction", "The action " + action + " is not valid for this web service.");
                return;
        }
        send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + action + "Response xmlns=\"" + EC2_NS + "\"><requestId>"
                + UUID.randomUUID() + "</requestId>" + xml + "</" + action + "Response>");
    }

    /** Filters Filter.N.Name=tag:KEY with values Filter.N.Value.M, and instance-state-name. */
    private static boolean matches(Instance instance, Map<String, String> form) {
        for (int f = 1; form.containsKey("Filter." + f + ".Name"); f++) {
            String name = form.get("Filter." + f + ".Name");
            List<String> values = list(form, "Filter." + f + ".Value");
            // Only tag:KEY and instance-state-name are understood. Any other filter name yields
            // null, so it excludes every instance. Values must match exactly, unlike EC2, which
            // accepts many more filter names and * and ? wildcards.
            String value = name.startsWith("tag:") ? instance.tags.get(name.substring(4)) : "instance-state-name".equals(name) ? instance.state : null;
            if (!values.contains(value)) {
                return false;
            }
        }
        return true;
    }

    private static void setState(Instance instance, String state) {
        instance.state = state;
        instance.changed = System.currentTimeMillis();
    }

    /** A transition ends one second after it began. */
    private static void advance(Instance instance) {
        // A state moves at most one step per touch. For example, Terminate followed by a Describe
        // two seconds later turns shutting-down into terminated.
        if (System.currentTimeMillis() - instance.changed < 1000) {
            return;
        }
        switch (instance.state) {
            case "pending": setState(instance, "running"); break;
            case "stopping": setState(instance, "stopped"); break;
            case "shutting-down": setState(instance, "terminated"); break;
            default:
        }
    }

    private static String stateXml(String state) {
        int code = List.of("pending", "running", "shutting-down", "terminated", "stopping", "stopped").indexOf(state);
        return "<code>" + new int[] {0, 16, 32, 48, 64, 80}[code] + "</code><name>" + state + "</name>";
    }

    private void instanceXml(StringBuilder xml, Instance instance) {
        boolean up = instance.state.equals("running") || instance.state.equals("pending");
        xml.append("<item><instanceId>").append(instance.id).append("</instanceId><instanceState>").append(stateXml(instance.state)).append("</instanceState>");
        xml.append("<privateDnsName>").append(up ? "localhost" : "").append("</privateDnsName><dnsName>").append(up ? machineAddress : "").append("</dnsName>");
        if (up) {
            // Every running instance gets the same addresses, and a stopped one shows no private
            // IP, unlike EC2, which gives each instance its own addresses and keeps the private IP
            // while it is stopped.
            xml.append("<privateIpAddress>127.0.0.1</privateIpAddress><ipAddress>").append(machineAddress).append("</ipAddress>");
        }
        xml.append("<tagSet>");
        for (Map.Entry<String, String> tag : instance.tags.entrySet()) {
            xml.append("<item><key>").append(tag.getKey()).append("</key><value>").append(tag.getValue()).append("</value></item>");
        }
        xml.append("</tagSet></item>");
    }

    private static void ec2Error(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 400, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Errors><Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error></Errors><RequestID>" + UUID.randomUUID() + "</RequestID></Response>");
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 17);
    }

    // ---- Azure Resource Manager ----

    private void arm(HttpExchange exchange, String method, String path, String body) throws IOException {
        String key = path.toLowerCase();
        String[] segments = path.substring(1).split("/");
        if (segments.length == 2) {
            // The subscription: known once anything was put in it.
            String prefix = key + "/";
            // A subscription is unknown until some resource is stored under it, unlike Azure,
            // where it exists independently.
            if (resources.keySet().stream().noneMatch(k -> k.startsWith(prefix))) {
                armError(exchange, 404, "SubscriptionNotFound", "The subscription '" + segments[1] + "' could not be found.");
                return;
            }
            send(exchange, 200, "application/json", "{\"id\":\"" + path + "\",\"subscriptionId\":\"" + segments[1]
                    + "\",\"displayName\":\"Stand-in subscription\",\"state\":\"Enabled\"}");
            return;
        }
        String last = segments[segments.length - 1].toLowerCase();
        String parent = key.substring(0, key.lastIndexOf('/'));
        ObjectNode vm = resources.get(parent);
        // powerState changes at once, with no starting, stopping or deallocating phase as in
        // Azure.
        if (vm != null && "POST".equals(method) && List.of("start", "deallocate", "poweroff", "restart").contains(last)) {
            vm.put("powerState", last.equals("deallocate") ? "deallocated" : last.equals("poweroff") ? "stopped" : "running");
            send(exchange, 200, "application/json", "");
        } else if (vm != null && "GET".equals(method) && last.equals("instanceview")) {
            send(exchange, 200, "application/json", instanceView(vm).toString());
        } else if ("PUT".equals(method)) {
            ObjectNode resource = body.isEmpty() ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(body);
            boolean created = !resources.containsKey(key);
            put(path, resource);
            send(exchange, created ? 201 : 200, "application/json", withoutState(resource).toString());
        } else if ("DELETE".equals(method)) {
            send(exchange, resources.remove(key) == null ? 204 : 200, "application/json", "");
        } else if ("GET".equals(method) && resources.containsKey(key)) {
            ObjectNode resource = resources.get(key);
            boolean expand = String.valueOf(exchange.getRequestURI().getQuery()).contains("instanceView") && resource.has("powerState");
            ObjectNode answer = withoutState(resource);
            if (expand) {
                ((ObjectNode) answer.get("properties")).set("instanceView", instanceView(resource));
            }
            send(exchange, 200, "application/json", answer.toString());
        } else if ("GET".equals(method) && key.contains("/providers/") && (segments.length % 2 == 1)) {
            // A list: every resource of that provider type under the subscription or resource group.
            String scope = key.substring(0, key.indexOf("/providers/"));
            String type = key.substring(key.indexOf("/providers/") + "/providers/".length());
            ArrayNode value = JSON.createArrayNode();
            for (Map.Entry<String, ObjectNode> entry : resources.entrySet()) {
                if (entry.getKey().startsWith(scope + "/") && entry.getKey().contains("/providers/" + type + "/")
                        && entry.getKey().substring(entry.getKey().indexOf("/providers/" + type + "/") + type.length() + 12).indexOf('/') < 0) {
                    value.add(withoutState(entry.getValue()));
                }
            }
            // Every match comes back in one page, with no nextLink.
            send(exchange, 200, "application/json", JSON.createObjectNode().set("value", value).toString());
        } else {
            armError(exchange, 404, "ResourceNotFound", "The Resource '" + path + "' was not found.");
        }
    }

    /**
     * Stores a resource as ARM keeps it: id, name, type, provisioning state; a VM gets its OS disk
     * and is running, a public IP and a NIC's private IP get the machine address.
     */
    private void put(String path, ObjectNode resource) {
        String[] segments = path.substring(1).split("/");
        String type = path.substring(path.indexOf("/providers/") + 11, path.lastIndexOf('/'));
        type = type.replaceAll("/[^/]+/", "/");
        resource.put("id", path);
        resource.put("name", segments[segments.length - 1]);
        resource.put("type", type);
        ObjectNode properties = resource.has("properties") ? (ObjectNode) resource.get("properties") : resource.putObject("properties");
        // Provisioning succeeds at once, where Azure reports long-running creations as still in
        // progress.
        properties.put("provisioningState", "Succeeded");
        String lowerType = type.toLowerCase();
        if (lowerType.equals("microsoft.compute/virtualmachines")) {
            // Each PUT of a VM marks it running again, even when it is deallocated. It also draws
            // a new vmId, unlike Azure, where vmId stays fixed for the VM's life.
            resource.put("powerState", "running");
            properties.put("vmId", UUID.randomUUID().toString());
            if (properties.has("osProfile")) {
                ((ObjectNode) properties.get("osProfile")).remove("adminPassword");
            }
            ObjectNode osDisk = (ObjectNode) properties.with("storageProfile").with("osDisk");
            String diskName = osDisk.has("name") ? osDisk.get("name").asText() : resource.get("name").asText() + "_OsDisk";
            String diskId = path.substring(0, path.indexOf("/providers/")) + "/providers/Microsoft.Compute/disks/" + diskName;
            osDisk.put("name", diskName);
            osDisk.with("managedDisk").put("id", diskId);
            ObjectNode disk = JSON.createObjectNode();
            disk.put("location", resource.path("location").asText());
            disk.putObject("properties").put("diskSizeGB", osDisk.path("diskSizeGB").asInt());
            put(diskId, disk);
        } else if (lowerType.equals("microsoft.network/publicipaddresses")) {
            // The public IP is always the machine address rather than one allocated by Azure.
            properties.put("ipAddress", machineAddress);
        } else if (lowerType.equals("microsoft.network/networkinterfaces") && properties.has("ipConfigurations")) {
            for (int i = 0; i < properties.get("ipConfigurations").size(); i++) {
                ObjectNode configuration = (ObjectNode) properties.get("ipConfigurations").get(i);
                String name = configuration.has("name") ? configuration.get("name").asText() : "ipconfig" + (i + 1);
                configuration.put("name", name);
                configuration.put("id", path + "/ipConfigurations/" + name);
                ObjectNode configurationProperties = configuration.with("properties");
                configurationProperties.put("privateIPAddress", "127.0.0.1");
                configurationProperties.put("provisioningState", "Succeeded");
            }
        }
        resources.put(path.toLowerCase(), resource);
    }

    private static ObjectNode withoutState(ObjectNode resource) {
        ObjectNode copy = resource.deepCopy();
        copy.remove("powerState");
        return copy;
    }

    private static ObjectNode instanceView(ObjectNode vm) {
        ObjectNode view = JSON.createObjectNode();
        ArrayNode statuses = view.putArray("statuses");
        statuses.addObject().put("code", "ProvisioningState/succeeded").put("level", "Info");
        statuses.addObject().put("code", "PowerState/" + vm.get("powerState").asText()).put("level", "Info");
        return view;
    }

    private static void armError(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "application/json", "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}");
    }
}
