/*
 * Static factories for generic lists and maps that spare callers the repeated type arguments.
 */
package com.hc360.b2b.decoupling.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 泛型集合创建工具类
 */
public class GenericCollectionUtils {

    /**
     * 创建包含给定元素的可修改列表
     */
    public static <T> List<T> newArrayList(T... elements) {
        // Copying out of Arrays.asList gives a resizable list; no arguments give an empty one.
        return new ArrayList<T>(Arrays.asList(elements));
    }

    /**
     * 按下标把keys和values配对放入map
     */
    public static <K, V> Map<K, V> newHashMap(K[] keys, V[] values) {
        Map<K, V> map = new HashMap<K, V>();
        // Length comes from keys: extra values are ignored, fewer values throw
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    public static <K, V> ConcurrentMap<K, V> newConcurrentHashMap() {
        return new ConcurrentHashMap<K, V>();
    }

    public static <K, V> ConcurrentMap<K, V> newConcurrentHashMap(K key, V value) {
        ConcurrentMap<K, V> map = new ConcurrentHashMap<K, V>();
        // ConcurrentHashMap rejects nulls, so a null key or value throws NullPointerException.
        map.put(key, value);
        return map;
    }

}
