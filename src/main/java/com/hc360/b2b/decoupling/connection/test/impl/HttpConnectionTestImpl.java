/*
 * Probes an HTTP URL by opening a connection with the config's connect timeout; success means
 * connect returned without an exception, and no status code is read.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * @Description http连接
 */
public class HttpConnectionTestImpl extends BaseConnectionTestImpl implements ConnectionTest {

    @Override
    public boolean isConnected(String strURL, ConnectionConfig config) {
        HttpURLConnection connection = null;

        try {
            // A malformed URL throws here and yields false, with connection still null so
            // disconnect is skipped.
            URL url = new URL(strURL);

            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(config.getTimeout());

            connection.connect();
            return true;

        } catch (Exception e) {
            logger.error("http连接失败，url：" + strURL);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
