// Stand-in for the product's licence server, which is not available here. It always refuses.
package standin.licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * A licence server that refuses every call: {@code java standin.licenceserver.LicenceServerStandIn <port> <data folder>}.
 * Licence reads ({@code GET /server/license}), session events ({@code POST /server/license}) and usage
 * records ({@code POST /server/utilization/}) all get 403, which the client reads as an invalid id or key;
 * each refused call is appended to {@code <data folder>/refused.log}. The programs reach it through the
 * system property {@code selmevik.licenceServer} (e.g. {@code -Dselmevik.licenceServer=http://localhost:<port>}).
 */
public class LicenceServerStandIn {
    private final File log;
    private final HttpServer server;

    public LicenceServerStandIn(int port, File dataFolder) throws IOException {
        log = new File(dataFolder, "refused.log");
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String line = Instant.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n";
        Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        byte[] body = "Invalid licence id or key".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LicenceServerStandIn server = new LicenceServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Licence server stand-in (refuses every call) on http://localhost:" + server.getPort());
    }
}
