/*
 * Servlet context listener that, at startup, reads the "timeoutConfigLocation" init parameter,
 * picks the connection config file name out of its semicolon-separated entries and takes the text
 * before the first underscore as the project name. It builds a DecouplingContext and puts it into
 * a SystemDecoupling instance created through reflection, together with an on/off status looked up
 * by local IP. It then initializes connection configs, method configs, JNDI and data source
 * utilities, the connection queue and the monitor, in that order. On shutdown it destroys the
 * queue and then the monitor. Exceptions in either phase are logged and not rethrown.
 */
package com.hc360.b2b.decoupling.web.context;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.connection.utils.DataSourceUtils;
import com.hc360.b2b.decoupling.connection.utils.WebServerJndiUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.method.utils.MethodConfigUtils;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.utils.IpUtils;
import com.hc360.b2b.decoupling.utils.ReflectionUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Deprecated
public class TimeoutListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(TimeoutListener.class);

    public void contextInitialized(ServletContextEvent event) {
        try {
            // 获得ServletContext
            ServletContext cxt = event.getServletContext();

            //获得项目名称
            String configParameter = cxt.getInitParameter("timeoutConfigLocation");
            // A blank parameter ends initialization with only an error log, so none of the later
            // setup runs.
            if (StringUtils.isBlank(configParameter)) {
                logger.error("请在web.xml中配置timeoutConfigLocation文件名称");
                return;
            }

            String connConfigFileName = getConfigFileName(configParameter, Constant.CONNECTION_CONFIG_FILE);
            // If no entry matches, getConfigFileName returns null and substringBefore passes the
            // null through, which the blank check below catches; an entry "shop_x" yields "shop",
            // and an entry with no underscore yields the whole entry.
            String projectName = StringUtils.substringBefore(connConfigFileName, "_");
            if (StringUtils.isBlank(projectName)) {
                logger.error("请在web.xml中配置timeoutConfigLocation对象的projectName值");
                return;
            }

            DecouplingContext context = new DecouplingContext(projectName.trim(),
                Constant.DEFAULT_CONFIG_BUILDER_CLASS,
                cxt.getRealPath(Constant.DEFAULT_CONTEXT_CONFIG_LOCATIONPATH), cxt.getServerInfo());

            init(context);
        } catch (Exception e) {
            logger.error("系统解耦TimeoutListener初始化失败", e);
            e.printStackTrace();
        }
    }


    public void contextDestroyed(ServletContextEvent event) {
        try {
            // The queue is destroyed before the monitor; each call is inside the same try, so a
            // failure in the first skips the second.
            ConnectionQueueHandle.getInstance().destroy();
            SystemMonitor.destroy();
        } catch (Exception e) {
            logger.error("系统解耦TimeoutListener销毁失败", e);
            e.printStackTrace();
        }
    }

    private String getConfigFileName(String configParameter, String defaultName) {

        // The first entry containing defaultName anywhere in its text wins, so "a.xml; b_conn"
        // returns "b_conn" trimmed; the caller has already rejected a blank parameter.
        String[] configs = StringUtils.trim(configParameter).split(";");
        for (String config : configs) {
            if (StringUtils.contains(config, defaultName)) {
                return config.trim();
            }
        }
        return null;

    }

    private void init(DecouplingContext context) throws Exception {
        SystemDecoupling instance = ReflectionUtils.getPrivateConstructorInstance(SystemDecoupling.class);
        // Fields are matched by their string names, so renaming "context", "projectName" or
        // "deouplingStatus" in SystemDecoupling breaks these calls only at runtime.
        ReflectionUtils.setFieldValue(instance, "context", context);
        ReflectionUtils.setFieldValue(instance, "projectName", context.getProjectName());
        ReflectionUtils.setFieldValue(instance, "deouplingStatus",
            getStatusFromConfigFile(context.getProjectName()));

        logger.info("------ 解耦系统开始初始化啦... ------ ");
        logger.debug(context);
        logger.debug("deouplingStatus:" + SystemDecoupling.isDeouplingStatus() + ",counterStatus:"
                        + SystemDecoupling.isCounterStatus());

        if (SystemDecoupling.isDeouplingStatus()) {
            logger.info("开启系统解耦功能");
        }

        // Connection configs are loaded here before the test loop below reads getConfigs().
        ConnectionConfigUtils.init();
        logger.debug(ConnectionConfigUtils.getConfigs());
        
        MethodConfigUtils.init();
        logger.debug(MethodConfigUtils.getConfigs());
        
        // 初始化连接池相关工具类
        WebServerJndiUtils.init();
        DataSourceUtils.init();

        ConnectionQueueHandle.getInstance().init();

        SystemMonitor.init();

        logger.info("------ 解耦系统初始化成功 ------");

        // Tests are queued only when the switch is on, one per connection config, and only after
        // the queue handle was initialized above.
        if (SystemDecoupling.isDeouplingStatus()) {

            logger.info("开始连接性测试");

            for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
                ConnectionQueueHandle.getInstance().putConnectionTestToQueue(config);
            }

        }
    }

    private static boolean getStatusFromConfigFile(String projectName) {
        try {
            Configuration config = (Configuration) ServerInvokerHelper.getSysConfigFile(projectName, projectName
                            + "_decoupling_switch.properties");
            // 使用第一个在配置文件中出现的本机IP对应的开关值
            for (String ip : IpUtils.getIpList()) {
                if (config.containsKey(ip)) {
                    return config.getBoolean(ip);
                }
            }
            return false;
        } catch (Exception e) {
            logger.error("通过配置管理中心获得" + projectName + "_decoupling_switch.properties文件失败", e);
            return false;
        }
    }

}
