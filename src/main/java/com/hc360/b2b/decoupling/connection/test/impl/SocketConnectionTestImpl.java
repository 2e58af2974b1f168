/*
 * Probes a TCP endpoint by connecting to the given host and the config's port within the config's
 * timeout and, when a data packet is configured, writing it once; any exception along the way
 * means false.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang.StringUtils;

public class SocketConnectionTestImpl extends BaseConnectionTestImpl implements ConnectionTest {

    @Override
    public boolean isConnected(String ip, ConnectionConfig config) {
        Socket socket = new Socket();
        OutputStream out = null;
        try {
            socket.connect(new InetSocketAddress(ip, config.getPort()), config.getTimeout());
            if (StringUtils.isNotBlank(config.getDataPacket())) {
                out = socket.getOutputStream();
                // getBytes() with no charset uses the platform default encoding, so the bytes sent
                // for non-ASCII packets depend on the JVM's settings.
                out.write(config.getDataPacket().getBytes());
                out.flush();
            }
            return true;
        } catch (Exception e) {
            logger.error(String.format("socket连接失败，IP：%s，port：%s", ip, config.getPort()));
            return false;
        } finally {
            // Returns in this finally override the true from the try, so a failed close of the
            // socket or of the stream reports the endpoint as unreachable.
            try {
                socket.close();
            } catch (IOException e) {
                logger.error(String.format("关闭socket连接失败，IP：%s，port：%s", ip, config.getPort()), e);
                return false;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.error("关闭OutputStream失败", e);
                    return false;
                }
            }
        }
    }
}
