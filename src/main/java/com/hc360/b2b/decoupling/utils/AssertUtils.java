/*
 * Static argument checks that throw IllegalArgumentException with the caller's message or a
 * default one.
 */
package com.hc360.b2b.decoupling.utils;

import org.apache.commons.lang.StringUtils;

/**
 * 参数断言工具类，断言失败时抛出 IllegalArgumentException
 */
public class AssertUtils {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String text) {
        hasText(text, "参数必须有内容，不能为空白");
    }

    public static void hasText(String text, String message) {
        // isBlank rejects null, empty and whitespace-only text alike, so "  " fails too.
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(message);
        }
    }

}
