package com.hc360.b2b.decoupling.monitor;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.monitor.config.ScriptConfig;
import com.hc360.b2b.decoupling.monitor.utils.ScriptConfigUtils;
import com.hc360.b2b.decoupling.utils.IOUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * 机器运行状态收集Job
 */
public class MachineStatusCollectJob implements Runnable {

    private static final Logger logger = Logger.getLogger(MachineStatusCollectJob.class);

    /** 连接机器的配置实体 */
    private ConnectionConfig connConfig;

    /**
     * 构造方法
     * @param config 机器配置实体
     */
    public MachineStatusCollectJob(ConnectionConfig config) {
        this.connConfig = config;
    }

    /**
     * 执行机器状态获取脚本处理
     */
    public void run() {
        // 机器状态获取脚本
        String script = "";
        try {
            // 通过机器类型，获得配置机器状态的脚本的配置对象
            ScriptConfig config = ScriptConfigUtils.getConfigByType(connConfig.getType());
            // A type with no script entry is logged and skipped; collect has already recorded the
            // time, so it is not retried before the interval passes.
            if (config == null) {
                // 没有配置指定的机器状态获取脚本
                logger.error(String.format("请在%s文件中配置%s类型的脚本", ScriptConfigUtils.getFileName(), connConfig.getType()));
                return;
            }
            // 通过机器类型和操作系统名称，获得机器状态获取脚本
            script = ScriptConfigUtils.getScriptByConfig(config);
            // The script is chosen per operating system; a blank result means this OS has no entry
            // for the type.
            if (StringUtils.isBlank(script)) {
                // 没有配置指定操作系统的机器状态获取脚本
                logger.error(String.format("请配置%s类型的%s操作系统的脚本", connConfig.getType(), SystemUtils.OS_NAME));
                return;
            }
            // The script's output is read to its end and dropped, and its streams are closed; only
            // a failure to start it or to read its output reaches the catch below.
            logger.info(connConfig.getUrl() + "连接失败，开始收集机器的运行情况....");
            // 执行脚本
            Process process = Runtime.getRuntime().exec(script);
            process.getOutputStream().close();
            IOUtils.inputStreamToByte(process.getInputStream());
            IOUtils.inputStreamToByte(process.getErrorStream());
        } catch (IOException e) {
            logger.error("执行：" + script + "脚本失败", e);
        }
    }
}
