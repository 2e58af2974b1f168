/*
 * Starts system decoupling when the web application starts and stops its background parts when it
 * is destroyed. Startup reads the project name, config class and location path from context
 * parameters, defaults the last two, trims all three and passes them with the server info to
 * SystemDecoupling.init; shutdown destroys the connection queue, the timeout statistics and the
 * system monitor in that order.
 */
package com.hc360.b2b.decoupling.web.context;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 系统解耦监听器：按web.xml中的context-param启动系统解耦，随web应用一起销毁
 */
public class DecouplingListener implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(DecouplingListener.class);

    public void contextInitialized(ServletContextEvent event) {
        // Any failure is logged and swallowed, so the web application still starts without
        // decoupling.
        try {
            ServletContext cxt = event.getServletContext();

            // 项目名称
            String projectName = cxt.getInitParameter(Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME);
            // A blank project name stops startup after logging, so nothing is initialized.
            if (StringUtils.isBlank(projectName)) {
                logger.error("请在web.xml中配置" + Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME + "参数");
                return;
            }

            // 配置读取类
            String configClass = StringUtils.defaultIfBlank(
                cxt.getInitParameter(Constant.DECOUPLING_CONTEXT_CONFIG_CLASS), Constant.DEFAULT_CONFIG_BUILDER_CLASS);

            // 本地配置目录
            String locationPath = StringUtils.defaultIfBlank(
                cxt.getInitParameter(Constant.DECOUPLING_CONTEXT_CONFIG_LOCATIONPATH), Constant.DEFAULT_CONTEXT_CONFIG_LOCATIONPATH);

            // getRealPath turns the location into a disk path under the web application; the
            // servlet API lets it return null when the application is not unpacked.
            SystemDecoupling.init(new DecouplingContext(projectName.trim(), configClass.trim(),
                cxt.getRealPath(locationPath.trim()), cxt.getServerInfo()));
        } catch (Exception e) {
            logger.error("系统解耦DecouplingListener初始化失败", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        try {
            // An exception from any of these calls is logged and the remaining calls are skipped.
            ConnectionQueueHandle.getInstance().destroy();
            TimeoutCountStatHandle.getInstance().destroy();
            SystemMonitor.destroy();
        } catch (Exception e) {
            logger.error("系统解耦DecouplingListener销毁失败", e);
        }
    }

}
