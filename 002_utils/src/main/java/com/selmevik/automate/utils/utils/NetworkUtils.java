package com.selmevik.automate.utils.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Random;

public final class NetworkUtils {

    /**
     * The operating system picks the port. The socket is closed before returning, so another
     * process may take the port before the caller binds it.
     */
    public static int getAvailablePort() throws IOException {
        // release the probe socket so the port is free for the caller
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    public static int getRandomPort() {
        Random r = new Random();
        // Result is in 0 to 65534, including 0 and privileged ports. Availability is not checked.
        return r.nextInt(65535);
    }
}
