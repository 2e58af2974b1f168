package com.hc360.b2b.decoupling.connection.support;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

public abstract class AbstractConnectionInvocationHandle<T> {

	/**
	 * Receives the valid config of the param's URL (a reserve one while the primary is down) plus
	 * the caller's param; ConnectionHelper returns the result unchanged.
	 */
	public abstract T execute(ConnectionConfig validConfig, ConnectionParam param);
	
}
