/*
 * Checks an HBase target by running HBaseCheck on a shared worker pool and waiting at most the
 * config's timeout in milliseconds, so a hung check cannot hold the caller longer than that.
 */
package com.hc360.b2b.decoupling.connection.test.impl;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;
import com.hc360.hbase.utils.HBaseCheck;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HBaseConnectionTestImpl extends BaseConnectionTestImpl implements ConnectionTest {

    /**
     * Static, so every HBase check in the process shares this fixed-size pool; a task that waits
     * in the queue for a thread uses up part of the caller's timeout.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(Constant.HBASE_CONNECTION_THREAD_POOL_SIZE);

    @Override
    public boolean isConnected(final String url,ConnectionConfig config) {
        Future<Boolean> future = null;
        try {
            future = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        HBaseCheck.checkHBase(url);
                        return true;
                    } catch (Exception e) {
                        logger.error("HBase连接异常", e);
                        // A failure inside the check comes back as false rather than being thrown,
                        // so the outer catch deals with the wait itself failing, such as a
                        // timeout.
                        return false;
                    }
                }
            });
            return future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (future != null) {//超时则强制停止该任务，避免该线程一直阻塞
                future.cancel(true);
            }
            logger.error(String.format("HBase连接超时,tablename:%s,异常信息:%s", url, e.getMessage()));
            return false;
        }
    }
}
