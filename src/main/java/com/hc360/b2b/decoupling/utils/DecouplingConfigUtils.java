/*
 * Holds the global decoupling settings as public static fields with built-in defaults, and
 * overwrites them from a project-specific properties file during init. Each setting falls back to
 * its current value when its key is absent. CONNECTION_RECOVERING_COMPARE_COUNT is computed from
 * the recovery percentage and the available compare count. After loading, init builds a log-name
 * suffix from the local IP and the node instance name from MonitorDataUtils, publishes it as a
 * system property, and then logs every effective value.
 */
package com.hc360.b2b.decoupling.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.common.config.ConfigBuilder;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.utils.MonitorDataUtils;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 系统解耦全局配置工具类,需要统一管理已读取的配置内容共享（并预设默认配置内容，不需用户设置）
 * 
 */
public class DecouplingConfigUtils {

    /**
     * 日志对象
     */
    private static final Logger logger = Logger.getLogger(DecouplingConfigUtils.class);

    /**
     * 配置对象
     */
    private static Configuration config = new PropertiesConfiguration();

    /**
     * 连接超时校验时间间隔 默认： 2秒
     */
    public static int CHECK_TIMEOUT_PERIOD = 2000;

    /**
     * 连接超时线程启动时候的初始化等待时间 默认： 5秒
     */
    public static int CHECK_TIMEOUT_INITIAL_DELAY = 5000;

    /**
     * 连接可用状态比较的次数 数值大小配置需要和 状态恢复时间 配置时间换算后一致<br>
     * 通常状态验证的次数以主动探测每次验证一次为依据,比如现在是2秒一次探测,则如果需要连续10秒验证次数为5次
     */
    public static int CONNECTION_AVAILABLE_COMPARE_COUNT = 20;

    /**
     * 封锁后状态恢复验证时间，在此时间内无拦截发生认为已恢复到初始状态
     */
    public static int WAIT_RECOVERY_TIME = 10;

    /**
     * 恢复中状态比较的次数，由 CONNECTION_RECOVERY_PERCENTAGE 乘以 CONNECTION_AVAILABLE_COMPARE_COUNT 计算得出
     */
    public static int CONNECTION_RECOVERING_COMPARE_COUNT = 10;

    /**
     * 范围配置模式下，恢复范围单位的百分比 默认： 50%
     */
    public static String CONNECTION_RECOVERY_PERCENTAGE = "50%";

    /**
     * 连接探测频率 默认： 2秒
     */
    public static int ACTIVE_DETECTION_FREQUENCY = 2000;

    /**
     * 接口机器状态收集频率 默认： 2秒
     */
    public static int MACHINE_STATUS_COLLECT_FREQUENCY = 2000;

    /**
     * 系统监控数据定时上报时间间隔 单位：秒 默认：30秒
     */
    public static int SYSTEM_RUNNING_REPORT_PERIOD = 30;

    /**
     * 服务器节点实例名称前缀（用于获取节点实例名称） 默认使用 ： AppSrv<br>
     */
    public static String SERVER_NODE_INSTATNCE_PREFIX = "AppSrv";

    /**
     * 本地IP地址前缀,用于在多网卡的系统中获得真实的IP地址：默认取值为：192.168
     */
    public static String IP_ADDRESS_PREFIX = "192.168";

    /**
     * 监控报表数据记录文件路径，默认： /monitor/logs
     */
    public static String MONITOR_LOGS_ROOT_PATH = "/monitor/logs";

    /**
     * 主动探测的黑名单, URL的名称关键字不进行探测判断 默认： getlastinfo.cgi;getmmtlast.cgi
     */
    public static String[] ACTIVE_DETECTION_BLACK_LIST = StringUtils.split(Constant.DEFAULT_ACTIVE_DETECTION_BLACK_LIST, ";");

    /**
     * 读取全局配置文件，用配置内容覆盖默认配置；配置文件不存在时使用默认配置
     * 
     * @throws Exception
     * 
     */
    public synchronized static void init() throws Exception {
        // The file name is the project name, an underscore, and the shared config file name.
        String fileName = SystemDecoupling.getProjectName() + "_" + Constant.DECOUPLING_CONFIG_FILE;
        logger.info("开始初始化系统解耦全局配置文件：" + fileName);

        byte[] data = ConfigBuilder.getConfig().getConfigFile(fileName);
        // With no file, every field keeps its default, config stays an empty
        // PropertiesConfiguration, and no log suffix property is set.
        if (ArrayUtils.isEmpty(data)) {
            logger.warn(fileName + "文件不存在，将使用默认的配置");
            return;
        }

        // Load errors propagate from init to the caller. No field has been assigned yet at this
        // point, so all of them stay unchanged.
        config = ConfigConvertUtils.getProperties(data);

        // Each key falls back to the field's current value, so missing keys keep the defaults. A
        // value that is present but not numeric makes getInt throw, and the fields assigned before
        // it stay updated.
        CHECK_TIMEOUT_PERIOD = config.getInt("check_timeout_period", CHECK_TIMEOUT_PERIOD);
        CHECK_TIMEOUT_INITIAL_DELAY = config.getInt("check_timeout_initial_delay", CHECK_TIMEOUT_INITIAL_DELAY);
        CONNECTION_AVAILABLE_COMPARE_COUNT = config.getInt("connection_available_compare_count", CONNECTION_AVAILABLE_COMPARE_COUNT);
        WAIT_RECOVERY_TIME = config.getInt("wait_recovery_time", WAIT_RECOVERY_TIME);
        CONNECTION_RECOVERY_PERCENTAGE = config.getString("connection_recovery_percentage", CONNECTION_RECOVERY_PERCENTAGE);
        // This must follow the compare-count read above. The '%' is stripped, the number is
        // divided by 100, multiplied by the count and rounded: '50%' of 20 gives 10, and '33%' of
        // 20 gives 6.6, rounded to 7. A value written without '%' is still read as a percent.
        CONNECTION_RECOVERING_COMPARE_COUNT = Math.round((Float.parseFloat(StringUtils.replace(CONNECTION_RECOVERY_PERCENTAGE, "%", "")) / 100) * CONNECTION_AVAILABLE_COMPARE_COUNT);
        ACTIVE_DETECTION_FREQUENCY = config.getInt("active_detection_frequency", ACTIVE_DETECTION_FREQUENCY);
        MACHINE_STATUS_COLLECT_FREQUENCY = config.getInt("machine_status_collect_frequency", MACHINE_STATUS_COLLECT_FREQUENCY);
        SYSTEM_RUNNING_REPORT_PERIOD = config.getInt("system_running_report_period", SYSTEM_RUNNING_REPORT_PERIOD);
        SERVER_NODE_INSTATNCE_PREFIX = config.getString("server_node_instatnce_prefix", SERVER_NODE_INSTATNCE_PREFIX);
        IP_ADDRESS_PREFIX = config.getString("ip_address_prefix", IP_ADDRESS_PREFIX);
        MONITOR_LOGS_ROOT_PATH = config.getString("monitor_logs_root_path", MONITOR_LOGS_ROOT_PATH);
        // The value is split on ';'. A missing key falls back to the built-in default list, not to
        // the field's current value.
        ACTIVE_DETECTION_BLACK_LIST = StringUtils.split(config.getString("active_detection_black_list", Constant.DEFAULT_ACTIVE_DETECTION_BLACK_LIST), ";");
        
        // This runs after the IP prefix and the node prefix are loaded, because the suffix is
        // built from both.
        setLogExtendsName();
        logger.debug(new StringBuilder("\n")
                .append("check_timeout_period=").append(CHECK_TIMEOUT_PERIOD).append("\n")
                .append("check_timeout_initial_delay=").append(CHECK_TIMEOUT_INITIAL_DELAY).append("\n")
                .append("connection_available_compare_count=").append(CONNECTION_AVAILABLE_COMPARE_COUNT).append("\n")
                .append("wait_recovery_time=").append(WAIT_RECOVERY_TIME).append("\n")
                .append("connection_recovery_percentage=").append(CONNECTION_RECOVERY_PERCENTAGE).append("\n")
                .append("connection_recovering_compare_count=").append(CONNECTION_RECOVERING_COMPARE_COUNT).append("\n")
                .append("active_detection_frequency=").append(ACTIVE_DETECTION_FREQUENCY).append("\n")
                .append("machine_status_collect_frequency=").append(MACHINE_STATUS_COLLECT_FREQUENCY).append("\n")
                .append("system_running_report_period=").append(SYSTEM_RUNNING_REPORT_PERIOD).append("\n")
                .append("server_node_instatnce_prefix=").append(SERVER_NODE_INSTATNCE_PREFIX).append("\n")
                .append("ip_address_prefix=").append(IP_ADDRESS_PREFIX).append("\n")
                .append("monitor_logs_root_path=").append(MONITOR_LOGS_ROOT_PATH).append("\n")
                .append("active_detection_black_list=").append(StringUtils.join(ACTIVE_DETECTION_BLACK_LIST, ";"))
         );
        
    }

    /**
     * @return the config
     */
    public static Configuration getConfig() {
        // Returns the loaded properties, or an empty configuration when init has not loaded a
        // file.
        return config;
    }

    /**
     * 设置日志扩展名称
     */
    private static void setLogExtendsName() {
        String name = MonitorDataUtils.getNodeInstanceName();
        // With no node name, no suffix property is set.
        if (StringUtils.isBlank(name)) {
            return;
        }
        // 写死了是用IP最后一位和应用服务器名称
        String logExtendsName = StringUtils.substringAfterLast(IpUtils.getLocalIP(IP_ADDRESS_PREFIX), ".") + "_" + StringUtils.substringAfter(name, SERVER_NODE_INSTATNCE_PREFIX);
        System.setProperty(Constant.DECOUPLING_LOGS_EXTENDS_NAME_KEY, "_" + logExtendsName);
    }
}
