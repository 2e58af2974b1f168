/*
 * Stand-in for WebSphere's data source, which cannot be had here: a DataSource over the one given
 * to its constructor, whose data store helper reads the product name from a connection's metadata.
 */
package com.ibm.ws.rsadapter.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class WSJdbcDataSource implements DataSource {

    private final DataSource dataSource;

    public WSJdbcDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataStoreHelper getInternalDataStoreHelper() {
        return new DataStoreHelper();
    }

    public class DataStoreHelper {
        public String getDatabaseProductName() {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return connection.getMetaData().getDatabaseProductName();
                } finally {
                    connection.close();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public Connection getConnection(String username, String password) throws SQLException {
        return dataSource.getConnection(username, password);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return dataSource.getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSource.setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        dataSource.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return dataSource.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSource.getParentLogger();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return dataSource.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return dataSource.isWrapperFor(iface);
    }
}
