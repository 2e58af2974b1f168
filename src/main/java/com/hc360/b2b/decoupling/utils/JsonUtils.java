/*
 * Converts maps and beans to JSON with one shared Gson instance, optionally limiting a bean to
 * named properties.
 */
package com.hc360.b2b.decoupling.utils;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * JSON转换工具类
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String map2json(Map<?, ?> map) {
        return gson.toJson(map);
    }

    /**
     * 把对象中fields指定的属性转换为JSON，fields为空时转换全部属性
     */
    public static String bean2json(Object bean, String[] fields) {
        if (ArrayUtils.isEmpty(fields)) {
            return gson.toJson(bean);
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        try {
            for (String field : fields) {
                // The property is read by the trimmed name but stored under the untrimmed one, so
                // " id" stays " id" as a JSON key; the map keeps the order of fields.
                map.put(field, PropertyUtils.getProperty(bean, field.trim()));
            }
        } catch (Exception e) {
            // One unreadable property aborts the whole conversion.
            throw new IllegalArgumentException("读取对象属性异常", e);
        }
        return gson.toJson(map);
    }

}
