/*
 * Tests a JDBC data source looked up by name: a pool thread gets a connection while the caller
 * waits up to the config's timeout, then a test query chosen for that data source runs on it. An
 * atomic flag decides whether the caller or the task owns the connection. Only a connection that
 * arrives in time plus a successful query gives true.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;
import com.hc360.b2b.decoupling.connection.utils.DBTestSQLUtils;
import com.hc360.b2b.decoupling.connection.utils.DataSourceUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

/**
 * jdbc连接测试
 */
public class JdbcConnectionTestImpl extends BaseConnectionTestImpl implements ConnectionTest {

    /**
     * Static pool shared by all JDBC checks; time a task spends queued counts against the caller's
     * timeout.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(Constant.JDBC_CONNECTION_THREAD_POOL_SIZE);

    @Override
    public boolean isConnected(final String jndiName, ConnectionConfig config) {
        boolean isConnected = false;
        Connection conn = null;
        Future<Connection> future = null;
        // Set once, by the task handing its connection over or by this thread giving up the wait;
        // a connection that comes after the wait is given up is closed by the task.
        final AtomicBoolean handed = new AtomicBoolean();
        try {
            final DataSource dataSource = DataSourceUtils.getDataSourceByName(jndiName);
            // Returning here skips the pool; the finally still runs but conn is null.
            if (dataSource == null) {
                logger.error(jndiName + "数据源为空，可能数据源初始化失败");
                return false;
            }
            future = executor.submit(new Callable<Connection>() {

                @Override
                public Connection call() throws Exception {
                    Connection c = dataSource.getConnection();
                    // compareAndSet makes the handover and the caller giving up mutually
                    // exclusive, so exactly one side sets the flag.
                    if (!handed.compareAndSet(false, true)) {
                        c.close();
                        return null;
                    }
                    return c;
                }

            });
            // Throws TimeoutException after the timeout, or ExecutionException if getConnection
            // failed; both go to the catch below.
            conn = future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
            isConnected = conn != null && testQuery(conn, DBTestSQLUtils.getTestSQL(jndiName, dataSource));
        } catch (Exception e) {
            // Winning the flag here means the task has handed nothing over, so cancelling it is
            // enough.
            if (future != null && handed.compareAndSet(false, true)) {
                future.cancel(true);
            } else if (future != null && conn == null) {
                // The task has handed its connection over; it is taken so the finally closes it.
                try {
                    // Blocks only for the moment between the task setting the flag and returning.
                    conn = future.get();
                } catch (Exception ex) {
                    logger.error("关闭数据库连接或上下文异常", ex);
                }
            }
            logger.error("数据库连接失败，jndiName：" + jndiName);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.error("关闭数据库连接或上下文异常", e);
                return false;
            }

        }
        return isConnected;
    }

    /**
     * The result set is never read, and a failed statement close turns a good query into false.
     */
    private boolean testQuery(Connection conn, String testSql) {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(testSql);
            stmt.executeQuery();
            return true;
        } catch (Exception e) {
            logger.error("数据库探测失败", e);
            return false;
        } finally {

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.error("PreparedStatement失败", e);
                return false;
            }
        }

    }

}
