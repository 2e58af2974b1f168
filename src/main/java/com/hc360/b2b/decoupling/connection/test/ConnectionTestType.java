/*
 * Maps each connection type name to a single tester instance, built when the enum is first used
 * and shared by every caller.
 */
package com.hc360.b2b.decoupling.connection.test;

import com.hc360.b2b.decoupling.connection.test.impl.FtpConnectionTestImpl;
import com.hc360.b2b.decoupling.connection.test.impl.HBaseConnectionTestImpl;
import com.hc360.b2b.decoupling.connection.test.impl.HttpConnectionTestImpl;
import com.hc360.b2b.decoupling.connection.test.impl.JdbcConnectionTestImpl;
import com.hc360.b2b.decoupling.connection.test.impl.SocketConnectionTestImpl;
import com.hc360.b2b.decoupling.connection.test.impl.WebserviceConnectionTestImpl;

public enum ConnectionTestType {

    /**
     * The base tester resolves backup configs by passing the upper-cased type to Enum.valueOf, so
     * a type must match one of these names exactly.
     */
    HTTP(new HttpConnectionTestImpl()),
    SOCKET(new SocketConnectionTestImpl()),
    JDBC(new JdbcConnectionTestImpl()),
    HBASE(new HBaseConnectionTestImpl()),
    FTP(new FtpConnectionTestImpl()),
    WEBSERVICE(new WebserviceConnectionTestImpl());

    private ConnectionTest connectionTest;

    private ConnectionTestType(ConnectionTest connectionTest) {
        this.connectionTest = connectionTest;
    }

    public ConnectionTest getConnectionTest() {
        return connectionTest;
    }
}
