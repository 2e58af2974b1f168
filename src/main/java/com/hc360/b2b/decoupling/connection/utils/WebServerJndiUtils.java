/*
 * Works out which web server hosts the application from the context's server info string and picks
 * the JNDI prefix for that server type, which getJndiName prepends to configured names. init does
 * its work once; before it runs, or if nothing matches, the server name stays the default constant
 * and the prefix stays the WebSphere one. The isWebSphere, isTomcat and isResin checks read the
 * current server name, which setWebServerName can replace without changing the prefix.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.core.SystemDecoupling;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebServerJndiUtils {
    private static final Logger logger = Logger.getLogger(WebServerJndiUtils.class);

    private static String jndiPrefix = WebServerType.WEBSPHERE.getjndiPrefix();

    private static String webServerName = Constant.DEFAULT_SERVER_NAME;

    private static boolean initialized = false;

    public static synchronized void init() {
        if (!initialized) {
            // WebServerName,判断server的具体类型，不同类型对应不同的jndi前缀
            if (StringUtils.isNotBlank(SystemDecoupling.getContext().getServerInfo())) {
                webServerName = SystemDecoupling.getContext().getServerInfo();
            }
            logger.info("初始化web服务器的jndi信息，WebServerName：" + webServerName);
            WebServerType[] types = WebServerType.values();
            // The loop does not stop at a match, so the last matching type in enum order sets the
            // prefix; server info such as Apache Tomcat matches TOMCAT.
            for (WebServerType type : types) {
                if (StringUtils.containsIgnoreCase(webServerName, type.name())) {
                    jndiPrefix = type.getjndiPrefix();
                }
            }
            initialized = true;
        }
    }

    public static String getJndiName(String jndiSuffix) {
        // For example, with prefix java:comp/env/ the suffix jdbc/shop becomes
        // java:comp/env/jdbc/shop.
        return jndiPrefix + jndiSuffix;
    }

    public static String getWebServerName() {
        return webServerName;
    }

    public static String setWebServerName(String wsn) {
        webServerName = wsn;
        return wsn;
    }

    public static boolean isWebSphere() {
        return StringUtils.containsIgnoreCase(webServerName, WebServerType.WEBSPHERE.name());
    }

    public static boolean isTomcat() {
        return StringUtils.containsIgnoreCase(webServerName, WebServerType.TOMCAT.name());
    }

    public static boolean isResin() {
        return StringUtils.containsIgnoreCase(webServerName, WebServerType.RESIN.name());
    }

    enum WebServerType {
        // 枚举名用于判断服务器信息中是否包含以下关键字
        WEBSPHERE("java:comp/env/"),
        TOMCAT("java:comp/env/"),
        RESIN("java:comp/env/"),
        JBOSS("Java:"),
        WEBLOGIC(""),
        OC4J("java:comp/env/"),
        SUNONE("");

        private String jndiPrefix;

        WebServerType(String jndiPrefix) {
            this.jndiPrefix = jndiPrefix;
        }

        public String getjndiPrefix() {
            return jndiPrefix;
        }
    }

}
