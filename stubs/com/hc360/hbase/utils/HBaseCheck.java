/*
 * Stand-in for the HBase check, which cannot be had here: the check passes when a TCP connection
 * opens to host:port of the system property hbase.check.address (default 127.0.0.1:2181).
 */
package com.hc360.hbase.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HBaseCheck {

    public static void checkHBase(String table) throws IOException {
        String address = System.getProperty("hbase.check.address", "127.0.0.1:2181");
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 3000);
        } finally {
            socket.close();
        }
    }
}
