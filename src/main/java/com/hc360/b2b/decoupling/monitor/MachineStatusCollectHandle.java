/*
 * Starts a MachineStatusCollectJob on a fixed pool when a machine connection fails, at most once
 * per connection type per configured interval. collect(url) resolves the URL to a ConnectionConfig
 * only while the decoupling status is on, then passes it to collect(config). That method checks
 * and records the last start time for each type in a shared map.
 */
package com.hc360.b2b.decoupling.monitor;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * 机器连接失败的运行情况采集器
 */
public class MachineStatusCollectHandle {

    private static final Logger logger = Logger.getLogger(MachineStatusCollectHandle.class);

    // 机器运行情况采集线程池
    private static ExecutorService collectExecutor = Executors.newFixedThreadPool(Constant.COLLECT_MACHINE_STATUS_THREAD_POOL_SIZE);

    // 机器运行情况采集单例对象
    private static MachineStatusCollectHandle collectHandle = new MachineStatusCollectHandle();

    // 同一类型机器收集运行情况频率
    private static ConcurrentMap<String, Long> collectTimeMap = new ConcurrentHashMap<String, Long>();

    /**
     * 获得机器状态收集单例对象
     * @return 机器状态收集单例对象
     */
    public static MachineStatusCollectHandle getInstance() {
        return collectHandle;
    }

    private MachineStatusCollectHandle() {
    }

    /**
     * 通过机器配置信息，调用机器状态采集线程收集机器情况
     * @param config 机器配置信息
     */
    public synchronized void collect(ConnectionConfig config) {
        // The instance lock keeps the read of the last time and the put of the new one from
        // interleaving between callers. Any exception, including ConcurrentHashMap's
        // NullPointerException for a null type key, is only logged.
        try {
            if (config == null) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            Long lastCollectTime = collectTimeMap.get(config.getType());
            // Elapsed milliseconds must strictly exceed the frequency: with 60000, a last start at
            // 1000 blocks a call at 61000 but allows one at 61001.
            if (lastCollectTime == null 
                    || (currentTime - lastCollectTime) > DecouplingConfigUtils.MACHINE_STATUS_COLLECT_FREQUENCY) {
                collectTimeMap.put(config.getType(), currentTime);
                collectExecutor.execute(new MachineStatusCollectJob(config));
            }
        } catch (Exception e) {
            logger.error("收集机器运行情况失败", e);
        }
    }

    /**
     * 通过机器URL获得机器状态，并添加到采集队列中
     * @param url 机器URL
     */
    public void collect(String url) {
        if (SystemDecoupling.isDeouplingStatus()) {
            ConnectionConfig config = ConnectionConfigUtils.getConfigByURL(url);
            collect(config);
        }
    }
}
