package com.ibm.xtools.oslc.integration.core.connection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host IDE's registry of server connections, which the host's login adds to; the
 * connection of an element is the one whose server URI starts the element's URI.
 */
public class ConnectionRegistry {
	public static final ConnectionRegistry INSTANCE = new ConnectionRegistry();

	private final List<Connection> connections = new CopyOnWriteArrayList<>();

	public void add(Connection connection) {
		connections.add(connection);
	}

	public Connection findConnectionByServerUri(String serverUri) {
		return connections.stream().filter(c -> c.getServerUri().equals(serverUri)).findFirst().orElse(null);
	}

	public Connection findConnectionByElementURI(String elementUri) {
		return connections.stream().filter(c -> elementUri.startsWith(c.getServerUri())).findFirst().orElse(null);
	}
}
