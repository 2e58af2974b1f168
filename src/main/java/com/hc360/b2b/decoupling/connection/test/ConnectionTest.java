package com.hc360.b2b.decoupling.connection.test;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

/**
 * 连接测试接口
 */
public interface ConnectionTest {

    /**
     * 验证连接配置的连通性
     *
     * @param config 连接配置
     * @return 是否可连通
     */
    boolean isConnected(ConnectionConfig config);

}
