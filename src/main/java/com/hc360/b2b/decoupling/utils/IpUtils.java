/*
 * Lists this host's IPv4 addresses by walking every network interface, and picks the first address
 * with a given prefix, falling back to Constant.DEFAULT_IP_ADDRESS.
 */
package com.hc360.b2b.decoupling.utils;

import com.hc360.b2b.decoupling.common.Constant;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 本机IP地址工具类
 */
public class IpUtils {

    private static final Logger logger = Logger.getLogger(IpUtils.class);

    /**
     * 获得本机所有的IPv4地址（包括127.0.0.1）
     */
    public static List<String> getIpList() {
        List<String> ipList = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 addresses are skipped.
                    if (address instanceof Inet4Address) {
                        ipList.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // Failure is only logged; addresses gathered before it are kept.
            logger.error("获得本机IP地址失败", e);
        }
        // The default address is appended last when absent, so the list is never empty and the
        // fallback is always in it.
        if (!ipList.contains(Constant.DEFAULT_IP_ADDRESS)) {
            ipList.add(Constant.DEFAULT_IP_ADDRESS);
        }
        return ipList;
    }

    /**
     * 获得以prefix开头的本机IP，没有时返回默认IP
     */
    public static String getLocalIP(String prefix) {
        for (String ip : getIpList()) {
            // The first match in interface enumeration order wins; a null prefix matches nothing
            // here, so the default is returned.
            if (StringUtils.startsWith(ip, prefix)) {
                return ip;
            }
        }
        return Constant.DEFAULT_IP_ADDRESS;
    }

}
