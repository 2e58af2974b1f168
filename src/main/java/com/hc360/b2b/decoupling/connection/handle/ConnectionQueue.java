package com.hc360.b2b.decoupling.connection.handle;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

import java.util.Map;

/**
 * Connection-test queue whose tests and lookups are keyed by URL. getValidConnection maps each
 * normal URL to a copy of its valid config.
 */
public interface ConnectionQueue {

	public void init();

	public void putConnectionTestToQueue(final ConnectionConfig config);

	public void removeAllTestFromQueue();

	public ConnectionConfig validateConnection(String url);

	public void activeDetection(String url);

	public Map<String, ConnectionConfig> getValidConnection();

	public void destroy();

}
