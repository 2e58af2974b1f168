/*
 * Config that reads a local file from the absolute path the decoupling context builds from the
 * file name, and returns its bytes. Any failure, a missing file included, is logged and returns
 * null.
 */
package com.hc360.b2b.decoupling.common.config;

import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.utils.IOUtils;

import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class ConfigLocation implements Config {
	private static final Logger logger = Logger.getLogger(ConfigLocation.class);
	
	@Override
	public byte[] getConfigFile(String fileName)  {
		try {
			 return IOUtils.inputStreamToByte(new FileInputStream(SystemDecoupling.getContext().getAbsolutePath(fileName)));
		} catch (Exception e) {
			logger.error("获得本地"+SystemDecoupling.getContext().getAbsolutePath(fileName)+"文件失败",e);
		}
		return null;
	}

}
