/*
 * Holds the process-wide Config, which starts as a ConfigCenter. init can replace it with an
 * instance of the class named in the decoupling context, created by reflection. getConfig returns
 * whichever instance is current, so calls made before init get ConfigCenter.
 */
package com.hc360.b2b.decoupling.common.config;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.core.SystemDecoupling;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigBuilder {
	private static final Logger logger = Logger.getLogger(ConfigBuilder.class);
	private static Config config = new ConfigCenter();
	private static boolean initialized = false;
	/**
	 * 获取配置对象
	 */
	public static Config getConfig(){
		return config;
	}
	
	/**
	 * 根据配置反射构建
	 */
	public static  synchronized void init() throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		if(!initialized){
			logger.info("开始初始化获取配置文件构建器");
			String configClass = SystemDecoupling.getContext().getConfigClass();
			// A blank name, or the ConfigCenter name, returns early without setting initialized,
			// so every later init call runs this check again.
			if(StringUtils.isBlank(configClass) || StringUtils.equals(configClass, Constant.DEFAULT_CONFIG_BUILDER_CLASS)){
				logger.info("builder config class:"+ configClass);
				return;
			}
	        // Needs a public no-argument constructor. Reflection errors propagate, and a class
	        // that does not implement Config fails the cast with ClassCastException before the
	        // assignment, so the previous instance stays in place.
	        config = (Config) Class.forName(configClass).newInstance();
	        logger.info("builder config class:"+ configClass);
		}
		initialized = true;
	}	
	
}
