package com.hc360.b2b.decoupling.utils;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串转型工具类
 * 
 */
public class StringConvertUtils {

    /**
     * 获取去除首尾空白的字符串，为空白时返回默认值
     * 
     * @param srcValue
     *            被转型的字符串对象
     * @param defaultValue
     *            默认值
     * @return
     */
    public static String getString(String srcValue, String defaultValue) {
        // Blank means null, empty or whitespace only. A non-blank value is returned trimmed.
        if (StringUtils.isNotBlank(srcValue)) {
            return srcValue.trim();
        }
        return defaultValue;
    }

    /**
     * 根据字符串内容，获取对应的布尔值,为空白时返回默认值,非 true（忽略大小写）的均为false
     * 
     * @param srcValue
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(String srcValue, boolean defaultValue) {
        if (StringUtils.isNotBlank(srcValue)) {
            // Any non-blank text other than "true" (ignoring case) gives false, not the default.
            return Boolean.parseBoolean(srcValue.trim());
        }
        return defaultValue;
    }

    /**
     * 字符串转型为 Int数据
     * 
     * @param srcValue
     * @param defaultValue
     * @return
     */
    public static int getInt(String srcValue, int defaultValue) {
        if (StringUtils.isNotBlank(srcValue)) {
            // Non-blank text that is not a number throws NumberFormatException instead of
            // returning the default.
            return Integer.parseInt(srcValue.trim());
        }
        return defaultValue;
    }

    /**
     * 字符串转型为 Long整型
     * 
     * @param srcValue
     * @param defaultValue
     * @return
     */
    public static long getLong(String srcValue, long defaultValue) {
        if (StringUtils.isNotBlank(srcValue)) {
            // Non-blank text that is not a number throws NumberFormatException instead of
            // returning the default.
            return Long.parseLong(srcValue.trim());
        }
        return defaultValue;
    }

}
