/*
 * Probes a web service by requesting its WSDL, the URL with ?wsdl appended, under the config's
 * connect and read timeouts; only an HTTP 200 response counts as connected.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebserviceConnectionTestImpl extends BaseConnectionTestImpl {
    @Override
    public boolean isConnected(String strURL, ConnectionConfig config) {
        String wsURL = strURL + "?wsdl";    //探测服务的wsdl地址
        HttpURLConnection connection = null;
        try {
            URL url = new URL(wsURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getReadTimeout());
            // getResponseCode sends the request and reads the status line, so both timeouts apply
            // here; a non-200 code is logged with the code and returns false.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                return true;
            } else {
                logger.error(String.format("webservice连接失败，url：%s，返回码是：%s", wsURL, responseCode));
                return false;
            }
        } catch (Exception e) {
            logger.error("webservice连接失败，url：" + wsURL);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
