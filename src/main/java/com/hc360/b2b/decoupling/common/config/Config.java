/*
 * Contract for getting a configuration file's content as bytes from its file name.
 */
package com.hc360.b2b.decoupling.common.config;

public  interface Config {

	/**
	 * 根据文件名获取文件
	 */
	public byte[] getConfigFile(String fileName);
	
}
