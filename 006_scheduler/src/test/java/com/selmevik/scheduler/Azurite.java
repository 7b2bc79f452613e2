/*
 * Starts a local blob-storage emulator process for one test and tears it down again. The
 * constructor makes a random account key, has keytool create a short-lived self-signed PKCS12
 * certificate, and adds that certificate to a copy of the JVM trust store, which it then installs
 * through system properties. It then picks a free port, launches the emulator with the certificate
 * and the account, and blocks until the process reports that it is listening. Callers go through
 * start(), so a missing binary becomes a skipped test, and build their clients from accountUrl(),
 * accountName() and accountKey(). close() stops the process.
 */
package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * Test helper: npm azurite's blob service (installed by .ci/run into stubs/node), in memory on a free
 * port, over https with a self-signed certificate that this JVM is told to trust (the SAS the code
 * makes allows https only). One account with a random key. Skips the test when azurite is absent.
 */
final class Azurite implements AutoCloseable {

    /**
     * Resolved against the parent of the working directory, so the binary is found only when tests
     * run from a module folder whose parent holds stubs/node.
     */
    private static final Path BIN = Paths.get("").toAbsolutePath().getParent().resolve("stubs/node/node_modules/.bin/azurite-blob");

    private final Process process;
    /**
     * The first 8 characters of a random UUID give each instance its own account name, such as
     * "account1a2b3c4d".
     */
    private final String accountName = "account" + UUID.randomUUID().toString().substring(0, 8);
    private final String accountKey;
    private final int port;

    private Azurite() throws Exception {
        // 64 random bytes encode to an 88-character Base64 key: 22 groups of 4 characters, with
        // "==" padding.
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        accountKey = Base64.getEncoder().encodeToString(key);
        Path folder = Files.createTempDirectory("azurite");
        Path pfx = folder.resolve("azurite.pfx");
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "azurite", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", pfx.toString(),
                "-storepass", password, "-keypass", password).inheritIO().start();
        // Any keytool error text has already reached the test output through inheritIO.
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        // Must run before any https client creates the default SSL context, because that context
        // reads the javax.net.ssl trust properties only once.
        trust(pfx, password, folder.resolve("truststore.p12"));
        // Binding port 0 makes the OS pick a free port, which is read and then released for the
        // emulator to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder(BIN.toString(), "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
                "--inMemoryPersistence", "--cert", pfx.toString(), "--pwd", password,
                "--skipApiVersionCheck", "--disableTelemetry", "--silent").directory(folder.toFile()).redirectErrorStream(true);
        // The emulator gets its only account from the environment as "name:key".
        builder.environment().put("AZURITE_ACCOUNTS", accountName + ":" + accountKey);
        process = builder.start();
        // stderr is merged into stdout, so this one reader sees the readiness line whichever
        // stream carries it.
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Output is skipped line by line until the readiness message; the loop has no body.
        while ((line = output.readLine()) != null && !line.contains("successfully listens")) {
        }
        // A null line means the output ended before the readiness message, so the process has
        // exited and waitFor() returns its exit code for the message.
        if (line == null)
            throw new IOException("azurite did not start, exit code " + process.waitFor());
        // Keeps reading the remaining output so the emulator never blocks on a full pipe; as a
        // daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    /** The JVM trust store plus Azurite's certificate, made this JVM's trust store. */
    private static void trust(Path pfx, String password, Path trustStore) throws Exception {
        KeyStore certificate = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pfx.toFile())) {
            certificate.load(in, password.toCharArray());
        }
        // The copy starts from whatever trust store the JVM uses now: the configured one, or the
        // JDK's cacerts with its usual "changeit" password.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        String current = System.getProperty("javax.net.ssl.trustStore", Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
        String currentPassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (InputStream in = new FileInputStream(current)) {
            store.load(in, currentPassword.toCharArray());
        }
        // A random alias suffix lets repeated starts add certificates without overwriting one
        // another.
        store.setCertificateEntry("azurite-" + UUID.randomUUID(), certificate.getCertificate("azurite"));
        try (OutputStream out = new FileOutputStream(trustStore.toFile())) {
            // Written with "changeit", the same password the system property below announces.
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", store.getType());
    }

    static Azurite start() throws Exception {
        // A failed assumption aborts the test, and JUnit reports it as skipped rather than failed.
        assumeTrue(Files.isExecutable(BIN), "azurite is not installed (.ci/run installs it into stubs/node)");
        return new Azurite();
    }

    String accountUrl() {
        return "https://127.0.0.1:" + port + "/" + accountName;
    }

    String accountName() {
        return accountName;
    }

    String accountKey() {
        return accountKey;
    }

    @Override
    public void close() throws Exception {
        // Waiting after destroy() makes sure the emulator has exited before the next test starts
        // another.
        process.destroy();
        process.waitFor();
    }
}
