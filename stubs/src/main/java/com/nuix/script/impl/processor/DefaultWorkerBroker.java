// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.script.impl.processor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

/** A worker broker: listens on the bind address and port of its options (port 0 = any free port). */
public class DefaultWorkerBroker {
    private ServerSocket serverSocket;

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public void start(Map<String, Object> options) throws IOException {
        Object bindAddress = options.get("bindAddress");
        Object port = options.get("port");
        serverSocket = new ServerSocket(port == null ? 0 : Integer.parseInt(port.toString()), 50,
                bindAddress == null ? InetAddress.getLocalHost() : InetAddress.getByName(bindAddress.toString()));
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }
}
