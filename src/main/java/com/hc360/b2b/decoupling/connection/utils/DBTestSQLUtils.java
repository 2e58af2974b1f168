/*
 * Chooses a validation query for a data source by matching database names against the text the
 * server's data source exposes, and caches the choice per JNDI name. getTestSQL asks
 * getDatabaseMsg for that text, and the first DBType whose name appears in it, ignoring case,
 * supplies the SQL. When nothing matches, the Oracle query is returned without being cached, so
 * the match is tried again on the next call.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.caucho.sql.DBPool;
import com.ibm.ws.rsadapter.jdbc.WSJdbcDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class DBTestSQLUtils {

    private static String defaultTestSQL = DBType.ORACLE.getTestSQL();

    private static Map<String, String> testSqlMap = new HashMap<String, String>();

    public static String getTestSQL(String jndiName, DataSource dataSource) {
        // 如果jndiName匹配到了SQL,从缓存中获取SQL
        String testSql = testSqlMap.get(jndiName);
        if (testSql != null) {
            return testSql;
        }
        // 判断数据源配置的是哪种数据库
        for (DBType type : DBType.values()) {
            // For example, a Tomcat driver class com.mysql.jdbc.Driver contains mysql, so MYSQL is
            // chosen and SELECT 1 is cached under the JNDI name.
            if (StringUtils.containsIgnoreCase(getDatabaseMsg(dataSource), type.name())) {
                // 把此数据源匹配到的SQL放进cache
                testSql = type.getTestSQL();
                testSqlMap.put(jndiName, testSql);
                return testSql;
            }
        }
        return defaultTestSQL;
    }

    /**
     * 获取jdbc url相关信息，目前支持的server容器：websphere、tomcat、resin
     */
    private static String getDatabaseMsg(DataSource dataSource) {
        if (WebServerJndiUtils.isWebSphere() && dataSource instanceof WSJdbcDataSource) {
            return ((WSJdbcDataSource) dataSource).getInternalDataStoreHelper().getDatabaseProductName();
        } else if (WebServerJndiUtils.isTomcat() && dataSource instanceof BasicDataSource) {
            return ((BasicDataSource) dataSource).getDriverClassName();
        } else if (WebServerJndiUtils.isResin() && dataSource instanceof DBPool) {
            return ((DBPool) dataSource).getURL();
        } else {
            // Returning the name ORACLE makes getTestSQL match on its first pass and cache the
            // Oracle query for unrecognised servers or data source classes.
            return DBType.ORACLE.name();
        }
    }

    /**
     * Enum order decides which type wins when the text contains more than one name.
     */
    enum DBType {
        // 判断url中有字符串是否包含 为key 以对应的检测SQL为value
        ORACLE("SELECT * FROM DUAL"),
        MYSQL("SELECT 1"),
        SQLSERVER("SELECT GETDATE()"),
        DB2("SELECT CURRENT DATE FROM SYSIBM.SYSDUMMY1");

        private String testSQL;

        DBType(String testSQL) {
            this.testSQL = testSQL;
        }

        public String getTestSQL() {
            return testSQL;
        }

    }

}
