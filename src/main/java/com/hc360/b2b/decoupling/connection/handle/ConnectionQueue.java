package com.hc360.b2b.decoupling.connection.handle;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

import java.util.Map;

/**
 * Connection-test queue whose tests and lookups are keyed by group id. getValidConnection maps
 * string keys to configs.
 */
public interface ConnectionQueue {

	public void init();

	public void putConnectionTestToQueue(final ConnectionConfig config);

	public void removeAllTestFromQueue();

	public ConnectionConfig validateConnection(String groupId);

	public void activeDetection(String groupId);

	public Map<String, ConnectionConfig> getValidConnection();

	public void destroy();

}
