package com.selmevik.scheduler;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

/**
 * Test helper: npm azurite (installed under stubs/node) as Azure Blob storage, on a free port over https with a
 * certificate made at start, which this JVM then trusts (the account SAS the code makes is https-only). Skips the
 * test (assumption) when azurite is not installed.
 */
final class Azurite implements AutoCloseable {

    private static final String PASSWORD = "azurite";

    private final Process process;
    private final int port;

    private Azurite(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    static Azurite start() throws Exception {
        Path root = Path.of("").toAbsolutePath().getParent();
        Path binary = root.resolve("stubs/node/node_modules/.bin/azurite-blob");
        assumeTrue(Files.isExecutable(binary), "azurite is not installed under stubs/node");
        Path folder = Files.createTempDirectory("azurite");
        Path pfx = folder.resolve("azurite.pfx");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "azurite",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", pfx.toString(), "-storepass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        trust(pfx, folder.resolve("truststore.p12"));
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder(binary.toString(), "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "--location",
                folder.resolve("data").toString(), "--cert", pfx.toString(), "--pwd", PASSWORD, "--silent", "--skipApiVersionCheck")
                .redirectErrorStream(true).redirectOutput(folder.resolve("azurite.log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return new Azurite(process, port);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("azurite did not start, see " + folder.resolve("azurite.log"));
    }

    /** This JVM trusts the JDK's authorities and the certificate made for azurite. */
    private static void trust(Path pfx, Path truststore) throws Exception {
        KeyStore made = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx.toFile())) {
            made.load(in, PASSWORD.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
            trusted.load(in, "changeit".toCharArray());
        }
        trusted.setCertificateEntry("azurite", made.getCertificate("azurite"));
        try (FileOutputStream out = new FileOutputStream(truststore.toFile())) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", truststore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
    }

    String accountUrl() {
        return "https://127.0.0.1:" + port + "/" + accountName();
    }

    String accountName() {
        return "devstoreaccount1";
    }

    /** Azurite's documented development account key. */
    String accountKey() {
        return "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    }

    @Override
    public void close() {
        process.destroy();
    }
}
