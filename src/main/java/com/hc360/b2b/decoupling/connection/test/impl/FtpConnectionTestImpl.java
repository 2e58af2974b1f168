/*
 * Probes an FTP endpoint by opening a control connection to the config's port within its timeout;
 * reaching the server counts as success, and no login is attempted.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

import java.io.IOException;
import java.net.InetSocketAddress;

import sun.net.ftp.FtpClient;

/**
 * @Description ftp连接测试
 */
public class FtpConnectionTestImpl extends BaseConnectionTestImpl {

    @Override
    public boolean isConnected(String ip, ConnectionConfig config) {
        boolean isConnected = false;
        FtpClient client = FtpClient.create();
        try {
            client.setConnectTimeout(config.getTimeout());
            client.connect(new InetSocketAddress(ip, config.getPort()));
            isConnected = true;
        } catch (Exception e) {
            // The exception itself is not logged, only host and port.
            logger.error(String.format("ftp连接失败，IP：%s，port：%s", ip, config.getPort()));
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                logger.error(String.format("关闭ftp连接失败，IP：%s，port：%s", ip, config.getPort()), e);
                // A return in finally overrides the result, so a failed close reports false even
                // after a good connect.
                return false;
            }
        }
        return isConnected;
    }
}
