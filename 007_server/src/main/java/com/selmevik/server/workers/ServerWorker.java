/*
 * Creates the RMI registry the server uses to wait for engines. It tries the configured local
 * port, or picks one when none is set, and retries on random ports up to 50 times. The port that
 * succeeds is written back into the shared configuration, and getRegistry exposes the result.
 */
package com.selmevik.server.workers;

import com.selmevik.automate.utils.utils.NetworkUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class ServerWorker {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerWorker.class);

	private transient Registry registry;

	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;

	public ServerWorker(ServerApplication serverApplication) throws RemoteException, AlreadyBoundException {

		this.serverApplication = serverApplication;
		serverConfiguration = serverApplication.getConfiguration();

		int port = serverConfiguration.getServerLocalPort();

		// No port configured, pick one
		if (port == 0) {
			try {
				port = NetworkUtils.getAvailablePort();
			} catch (IOException e) {
				port = NetworkUtils.getRandomPort();
			}
		}

		int attempts = 0;
		// Each failure counts once, so after 50 failures the loop ends with registry still null.
		while (attempts < 50) {

			try {

				LOGGER.info("Creating registry on port " + port);

				registry = LocateRegistry.createRegistry(port);

				// Remember the port actually used
				serverConfiguration.setServerLocalPort(port);

			} catch (Exception e) {
				LOGGER.warn("Cannot create registry", e);
				// Retry on another port
				port = NetworkUtils.getRandomPort();
				attempts++;
				continue;
			}

			break;

		}

		// A null registry here means all 50 attempts failed.
		if (registry == null) {
			throw new RemoteException("Cannot create registry");
		}

		LOGGER.info("Waiting for engines");

	}

	public Registry getRegistry() {
		return registry;
	}

}
