package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins' https: a self-signed certificate for localhost made with the JDK's keytool, and an
 * https server on it.
 */
public final class SelfSignedHttps {

    private SelfSignedHttps() {
    }

    /** Makes the PKCS12 key store with one self-signed localhost certificate under the alias, if it does not exist; loads it. */
    public static KeyStore keyStore(File file, String alias, String password) throws Exception {
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", file.getPath(), "-storepass", password, "-storetype", "PKCS12");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /** Lower-case hex SHA-256 of the alias' certificate, as the code's fingerprint whitelists take it. */
    public static String fingerprint(KeyStore store, String alias) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate(alias).getEncoded()));
    }

    /** An https server on the port (0 = any free one) with the key store's certificate; not started. */
    public static HttpsServer server(int port, KeyStore store, String password) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    public static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }
}
