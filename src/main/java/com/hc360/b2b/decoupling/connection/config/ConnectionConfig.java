/*
 * Settings for a single connection check: URL, type, port, timeouts, monitoring delays, retry
 * policy and an optional data packet, plus lists for configurations that cover several resources
 * or addresses. validConfig records which variant proved reachable, and getValidConfig returns the
 * config itself when none has been recorded.
 */
package com.hc360.b2b.decoupling.connection.config;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ConnectionConfig extends Delaytime{

	private String url;

	/**
	 * The default type of "http" gives "HTTP" from getUpperCaseType.
	 */
	private String type      = "http";

	private int timeout      = 3000; // 超时时间,默认为3s

	private int readTimeout  = 3000; // 读超时时间,默认为3s	

	private int normalDelay = 10 * 1000; // 正常连接时，监控延迟，默认10s

	private int anomalyDelay = 3000; // 异常延迟，默认3s

	private int port;     // 端口

	private String dataPacket;   // 数据报

	private int retryCount = 3;  // 重连次数,默认为3次
	
	private int retryDelay = 1000; // 重连时间间隔,默认1s
	
	private List<String> resURLs;  // 有些连接配置是资源的集合
	
	private List<ConnectionConfig> resConfigs; // 多连接配置
	
	private ConnectionConfig validConfig; // 连通的连接配置

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	/**
	 * A type set to null comes back as null. Otherwise toUpperCase uses the default locale, so
	 * "http" becomes "HTTP".
	 */
	public String getUpperCaseType() {
		if (this.type != null) {
			return this.type.toUpperCase();
		}
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getNormalDelay() {
		return normalDelay;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setNormalDelay(int normalDelay) {
		this.normalDelay = normalDelay;
	}

	public int getAnomalyDelay() {
		return anomalyDelay;
	}

	public void setAnomalyDelay(int anomalyDelay) {
		this.anomalyDelay = anomalyDelay;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<String> getResURLs() {
		return resURLs;
	}

	public void setResURLs(List<String> resURLs) {
		this.resURLs = resURLs;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public List<ConnectionConfig> getResConfigs() {
		return resConfigs;
	}

	public void setResConfigs(List<ConnectionConfig> resConfigs) {
		this.resConfigs = resConfigs;
	}

	public ConnectionConfig getValidConfig() {
		// Callers can use the result without a null check, because nothing recorded means this
		// object is returned.
		if(validConfig == null) {
			return this;
		}
		return validConfig;
	}

	public String getDataPacket() {
		return dataPacket;
	}

	public void setDataPacket(String dataPacket) {
		this.dataPacket = dataPacket;
	}

	public void setValidConfig(ConnectionConfig validConfig) {
		this.validConfig = validConfig;
	}

	public void setValidConfig(String validUrl) {
		// The copy takes only the type, both timeouts and the port from this config. Its
		// delaytime, delays, retry settings, data packet and lists stay at their defaults.
		ConnectionConfig config = new ConnectionConfig();
		config.setUrl(validUrl);
		config.setType(this.type);
		config.setTimeout(this.timeout);
		config.setReadTimeout(this.readTimeout);
		config.setPort(this.port);
		this.validConfig = config;
	}
	
	/**
	 * 复制单地址的连接配置
	 */
	public ConnectionConfig convert() {
		// Same field subset as setValidConfig(String), but keeping this config's own URL, so a
		// copy of a multi-resource config loses its resURLs and resConfigs.
		ConnectionConfig config = new ConnectionConfig();
		config.setUrl(url);
		config.setType(type);
		config.setTimeout(timeout);
		config.setReadTimeout(readTimeout);
		config.setPort(port);		
		return config;
	}
	
	@Override
    public String toString() {
		// Lists every field by reflection, so new fields appear without any change to this method.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
