/*
 * Mutable holder of a machine type and its scripts keyed by operating system, printed reflectively
 * by toString.
 */
package com.hc360.b2b.decoupling.monitor.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 机器状态收集脚本配置：机器类型，以及按文件中的顺序保存的 操作系统 - 脚本
 */
public class ScriptConfig {

    private String type;

    /**
     * There is no setter: entries go into the returned live map, and a repeated OS key replaces
     * the script but keeps its first position.
     */
    private Map<String, String> scriptMap = new LinkedHashMap<String, String>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getScriptMap() {
        return scriptMap;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
