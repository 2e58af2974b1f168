/*
 * Config that downloads a file through ConfigureCentreHelper under the project name from
 * SystemDecoupling. Any exception is logged and yields null, so callers must handle a null result.
 */
package com.hc360.b2b.decoupling.common.config;

import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.config.ConfigureCentreHelper;

import org.apache.log4j.Logger;

public class ConfigCenter implements Config {
	private static final Logger logger = Logger.getLogger(ConfigCenter.class);
	
	@Override
	public byte[] getConfigFile(String fileName     ) {
		try {
			return ConfigureCentreHelper.downloadConfig(SystemDecoupling.getProjectName(), fileName);
		} catch (Exception e) {
			logger.error("通过配置管理中心获得"+fileName+"文件失败",e);
		}
		return null;
	}

}
