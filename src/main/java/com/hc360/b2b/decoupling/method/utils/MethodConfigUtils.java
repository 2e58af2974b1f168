/*
 * Holds the method timeout configuration loaded by init and answers timeout lookups from it. init
 * reads this project's config file bytes through ConfigBuilder, parses them with
 * MethodConfigParseUtils and swaps in the new list. getTimeout scans that list for the first entry
 * matching class, method and parameter types, and otherwise returns the default timeout. Until
 * init loads a file, the list is empty and every lookup gets the default.
 */
package com.hc360.b2b.decoupling.method.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.common.config.ConfigBuilder;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.method.config.MethodConfig;
import com.hc360.b2b.decoupling.utils.ConfigConvertUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 方法调用超时配置工具类
 */
public class MethodConfigUtils {

    /** 日志对象 */
    private static final Logger logger = Logger.getLogger(MethodConfigUtils.class);

    /** 方法调用超时时间配置 */
    private static List<MethodConfig> configs = new ArrayList<MethodConfig>();

    /** 方法调用超时配置文件名称 */
    private static String fileName;

    /**
     * 获得方法调用超时配置文件名称
     * @return 方法调用超时配置文件名称
     */
    public static String getFileName() {
        return fileName;
    }

    /**
     * 初始化方法调用超时时间配置
     * @throws Exception 初始化异常
     */
    public static synchronized void init() throws Exception {
        fileName = SystemDecoupling.getProjectName() + "_" + Constant.METHOD_CONFIG_FILE;
        logger.info("开始初始化方法调用超时配置文件：" + fileName);
        byte[] data = ConfigBuilder.getConfig().getConfigFile(fileName);
        // When the file is absent or empty, the previous list stays in place, so lookups keep
        // using the old entries or the default.
        if (ArrayUtils.isEmpty(data)) {
            logger.warn(fileName + "文件不存在，请配置");
            return;
        }
        configs = MethodConfigParseUtils.parseMethodConfig(ConfigConvertUtils.getDocument(data));
    }

    /**
     * 获得方法调用超时时间配置
     * @return 方法调用超时时间配置
     */
    public static List<MethodConfig> getConfigs() {
        return configs;
    }

    /**
     * 通过指定方法获取超时时间
     * @param className 类名
     * @param methodName 方法名
     * @param parameterTypes 方法参数类型列表
     * @return 方法超时时间
     */
    public static int getTimeout(String className, String methodName, Class<?> ...parameterTypes) {
        // The first match in file order wins, so when no parameter types are given, the earliest
        // entry with the same class and method names is used whatever types it lists.
        for (MethodConfig config : configs) {
            if (StringUtils.equals(config.getClassName(), className)
                    && StringUtils.equals(config.getMethodName(), methodName)
                    && checkParameterType(config.getParameterTypes(), parameterTypes)) {
                return config.getTimeout();
            }
        }
        logger.warn(String.format("%s文件中没有匹配到%s.%s()方法，使用配置默认的超时时间", fileName, className, methodName));
        return Constant.DEFAULT_METHOD_TIMEOUT;
    }

    /**
     * 检查方法参数类型
     * @param configParamTypes 配置参数类型列表
     * @param parameterTypes 方法参数类型列表
     * @return true 相同/false 不相同
     */
    private static boolean checkParameterType(List<String> configParamTypes, Class<?>[] parameterTypes) {
        // A null or empty caller array matches any entry. Otherwise the counts must agree and
        // names are compared by position against simple class names: configured [String, int]
        // matches (String.class, int.class) but not (int.class, String.class).
        if (ArrayUtils.isEmpty(parameterTypes)) {
            return true;
        }
        if (configParamTypes.size() != parameterTypes.length) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            if (!StringUtils.equals(configParamTypes.get(i), parameterTypes[i].getSimpleName())) {
                return false;
            }
        }
        return true;
    }
}
