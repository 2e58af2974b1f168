package com.hc360.b2b.decoupling.connection.support;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

public abstract class AbstractConnectionInvocationHandle<T> {

	/**
	 * Receives the config found for the param's URL plus the caller's param; ConnectionHelper
	 * returns the result unchanged.
	 */
	public abstract T execute(ConnectionConfig validConfig, ConnectionParam param);
	
}
