/*
 * Holds the process-wide decoupling state in static fields: project name, context and two volatile
 * switches that other code reads through isDeouplingStatus and isCounterStatus. init runs once
 * under the class lock. It loads the configuration helpers in a fixed order, reads the switches,
 * starts the queue, stats, monitoring and file listeners, and queues connection tests when
 * decoupling is on. reload, driven by DecouplingNotify, re-reads one changed file. For the
 * decoupling and connection files it also stops or restarts the tests and reloads timeout counting
 * to match the switches.
 */
package com.hc360.b2b.decoupling.core;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.common.config.ConfigBuilder;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.connection.utils.DataSourceUtils;
import com.hc360.b2b.decoupling.connection.utils.WebServerJndiUtils;
import com.hc360.b2b.decoupling.method.utils.MethodConfigUtils;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.ScriptConfigUtils;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;
import com.hc360.b2b.decoupling.web.context.DecouplingContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 系统解耦的逻辑处理 <br>
 * 主要是对系统解耦进行初始化处理，以及通过队列对调用第三方接口的连接进行测试 <br>
 */

public final class SystemDecoupling {
    private static final Logger logger = Logger.getLogger(SystemDecoupling.class);
    private static String projectName;
    private static DecouplingContext context;
    /**
     * Set only after every init step succeeds, so a failed init leaves it false and a later call
     * runs all steps again.
     */
    private static boolean initialized = false;
    // 功能开关
    private static volatile boolean deouplingStatus = false;
    private static volatile boolean counterStatus = false;

    private SystemDecoupling() {}

    /**
     * 初始化系统解耦逻辑 <br>
     * 
     * @param context
     * @throws Exception
     */
    public static synchronized void init(DecouplingContext context) throws Exception {
        try {
            if (initialized) {
                return;
            }
            logger.info("------ 解耦系统开始初始化啦... ------ ");
            // 1. 初始化上下文参数
            SystemDecoupling.projectName = context.getProjectName();
            SystemDecoupling.context = context;
            logger.debug(context);
            // 2. 配置信息初始化工具类
            ConfigBuilder.init();
            DecouplingConfigUtils.init();
            // 3. 读取配置中的人工接入开关
            SystemDecoupling.deouplingStatus = getStatusFromConfig(Constant.SYSTEM_DECOUPLING_SWITCH_PREFIX);
            SystemDecoupling.counterStatus = getStatusFromConfig(Constant.COUNTER_STRATEGY_SWITCH_PREFIX);
            if (SystemDecoupling.deouplingStatus) {
                logger.info("开启系统解耦功能");
            }
            if (SystemDecoupling.counterStatus) {
                logger.info("开启超时计数统计功能");
            }

            // 4. 初始化连接配置
            ConnectionConfigUtils.init();
            logger.debug(ConnectionConfigUtils.getConfigs());
            // 5. 初始化方法配置
            MethodConfigUtils.init();
            logger.debug(MethodConfigUtils.getConfigs());
            // 6. 初始化脚本配置
            ScriptConfigUtils.init();
            logger.debug(ScriptConfigUtils.getConfigs());
            // 7. 初始化 WebServerJndiUtils
            WebServerJndiUtils.init();
            // 8. 初始化数据源
            DataSourceUtils.init();
            // 9. 初始化解耦的业务队列
            ConnectionQueueHandle.getInstance().init();
            // 10. 统计系统初始化
            TimeoutCountStatHandle.getInstance().init();
            // 11. 初始化系统监控信息
            SystemMonitor.init();
            // 12. 初始化配置通知
            new DecouplingNotify().init();
            logger.info("------ 解耦系统初始化成功 ------");
            // 启动连接测试
            if (SystemDecoupling.deouplingStatus) {
                startConnectionTest();
            }
            initialized = true;
        } catch (Exception e) {
            // On failure both switches are forced off so callers see the features disabled, and
            // the exception still reaches the caller.
            SystemDecoupling.deouplingStatus = false;
            SystemDecoupling.counterStatus = false;
            logger.error("系统解耦初始化失败", e);
            throw e;
        }
    }

    /**
     * 启动连接检查工具 <br>
     *
     */
    private static void startConnectionTest() {
        logger.info("开始连接性测试");
        // Queues one test per connection config; an empty config list queues nothing.
        for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
            ConnectionQueueHandle.getInstance().putConnectionTestToQueue(config);
        }
    }

    /**
     * 关闭连接检查工具 <br>
     *
     */
    private static void stopConnectionTest() {
        logger.info("关闭连接性测试");
        ConnectionQueueHandle.getInstance().removeAllTestFromQueue();
    }

    /**
     * 加载配置文件 <br>
     * 
     * @param filename
     */
    public static void reload(String filename) {
        logger.info("重新加载配置文件：" + filename);
        try {
            // Before init projectName is null, so the names compared are "null_" plus the
            // constant.
            if (StringUtils.equals(filename, projectName + "_" + Constant.DECOUPLING_CONFIG_FILE)) {
                DecouplingConfigUtils.init();
                // 读取配置中的人工接入开关
                boolean newDeouplingStatus = getStatusFromConfig(Constant.SYSTEM_DECOUPLING_SWITCH_PREFIX);
                boolean newCounterStatus = getStatusFromConfig(Constant.COUNTER_STRATEGY_SWITCH_PREFIX);
                // 更改系统解耦逻辑
                if (deouplingStatus != newDeouplingStatus) {
                    deouplingStatus = newDeouplingStatus;
                    if (deouplingStatus) {
                        // 关闭连接测试连接
                        stopConnectionTest();
                        // 启动连接测试连接
                        startConnectionTest();
                        counterStatus = newCounterStatus;
                        // Turning counting off only clears the flag; the stats handle is reloaded
                        // only when counting turns on.
                        if (counterStatus) {
                            TimeoutCountStatHandle.getInstance().reload();
                        }
                    } else {
                        stopConnectionTest();
                    }
                } else {
                    // 更改计数统计监听
                    if (deouplingStatus && counterStatus != newCounterStatus) {
                        counterStatus = newCounterStatus;
                        if (counterStatus) {
                            TimeoutCountStatHandle.getInstance().reload();
                        }
                    }
                }
            } else if (StringUtils.equals(filename, projectName + "_" + Constant.CONNECTION_CONFIG_FILE)) {
                // With decoupling off only the connection config is reloaded; tests start on the
                // next switch-on.
                ConnectionConfigUtils.init();
                // 重新启动
                if (deouplingStatus) {
                    // The flag reads false while old tests are removed and true again before new
                    // ones are queued, so readers see the feature off during the swap.
                    deouplingStatus = false;
                    stopConnectionTest();
                    deouplingStatus = true;
                    startConnectionTest();
                    if (counterStatus) {
                        TimeoutCountStatHandle.getInstance().reload();
                    }
                }
            } else if (StringUtils.equals(filename, projectName + "_" + Constant.METHOD_CONFIG_FILE)) {
                MethodConfigUtils.init();
            } else if (StringUtils.equals(filename, projectName + "_" + Constant.MONITOR_SCRIPT_CONFIG_FILE)) {
                ScriptConfigUtils.init();
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller never sees them and steps done before
            // the failure stay in effect.
            logger.error("重新加载配置文件异常", e);
        }
    }

    /**
     * ip从配置文件中获取相应的状态 <br>
     * 
     * @param typePrefix
     * @return
     */
    private static boolean getStatusFromConfig(String typePrefix) {
        // Tries typePrefix + ip for each local IP in list order, and the first key present
        // decides. Example: IPs [a, b] with only prefix+b = false gives false. No matching key, or
        // no IPs, gives true.
        String key = null;
        for (String ip : IpUtils.getIpList()) {
            key = typePrefix + ip;
            if (DecouplingConfigUtils.getConfig().containsKey(key)) {
                return DecouplingConfigUtils.getConfig().getBoolean(key);
            }
        }
        return true;
    }

    public static boolean isDeouplingStatus() {
        return deouplingStatus;
    }

    public static boolean isCounterStatus() {
        return counterStatus;
    }

    public static String getProjectName() {
        return projectName;
    }

    /**
     * Null until init has run.
     */
    public static DecouplingContext getContext() {
        return context;
    }

}
