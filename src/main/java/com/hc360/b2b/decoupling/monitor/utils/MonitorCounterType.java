package com.hc360.b2b.decoupling.monitor.utils;

/**
 * <p> 监控提供的统计类型描述  </p>
 */
public enum MonitorCounterType {
    /**
     * 拦截次数
     */
    VALIDATA_CONNECTION("拦截次数"),
    /**
     * 连接超时次数
     */
    CONNECTION_TIMEOUT("连接超时次数"),
    /**
     * 连接超过阀值次数
     */
    CONNECTION_COUNTER_TIMEOUT("连接超过阀值次数"),
    /**
     * 读取超过阀值次数
     */
    READ_COUNTER_TIMEOUT("读取超过阀值次数"),
    /**
     * 主动探测次数
     */
    ACTIVE_DETECTION("主动探测次数");

    /**
     * 监控类型名称
     */
    private String typeName;

    /**
     * 配置构造方法
     * 
     * @param typeName 监控类型名称
     */
    MonitorCounterType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @return the typeName
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * The lowercase constant name, such as "active_detection", is the column key in report row
     * maps, so renaming a constant changes those keys.
     */
    @Override
    public String toString() {
        return this.name().toLowerCase();
    }

}
