/*
 * Looks up a JNDI data source for each jdbc-type connection config and keeps them in a map keyed
 * by the config's URL, which also serves as the JNDI suffix. init reads ConnectionConfigUtils'
 * list and WebServerJndiUtils' prefix, so both must be initialised first, or no sources or wrongly
 * prefixed names result.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DataSourceUtils {
    private static final Logger logger = Logger.getLogger(DataSourceUtils.class);

    /** 保存数据源的map */
    private static ConcurrentMap<String, DataSource> dataSourceMap = new ConcurrentHashMap<String, DataSource>();

    private static volatile boolean initialized = false;

    public static void init() throws NamingException {
        // initialized is set only after the loop finishes; if InitialContext throws, the exception
        // propagates and a later call tries again.
        if (!initialized) {
            logger.info("数据源初始化开始......");
            Context context = new InitialContext();
            for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
                if (StringUtils.equalsIgnoreCase(config.getType(), "jdbc")) {
                    initDataSource(context, config.getUrl());
                }
            }
            context.close();
            logger.info("数据源初始化结束");
            initialized = true;
        }
    }

    private static void initDataSource(Context context, String jndiSuffix) {
        try {
            // A failed lookup is logged and skipped, so the remaining sources still load and
            // getDataSourceByName returns null for this name.
            DataSource dataSource = (DataSource) context.lookup(WebServerJndiUtils.getJndiName(jndiSuffix));
            if (dataSource != null) {
                logger.info(jndiSuffix + "数据源初始化成功");
                dataSourceMap.put(jndiSuffix, dataSource);
            }
        } catch (Exception e) {
            logger.error("初始化" + jndiSuffix + "数据源失败", e);
        }
    }

    public static DataSource getDataSourceByName(String dbName) {
        return dataSourceMap.get(dbName);
    }

}
