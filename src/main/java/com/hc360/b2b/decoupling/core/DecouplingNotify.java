/*
 * Registers one listener for four per-project configuration files and hands each change notice to
 * SystemDecoupling.reload. init reads the project's config class from the context that
 * SystemDecoupling.init stores, so it works only after that context is set. Registration is
 * skipped when a non-default config class is set.
 */
package com.hc360.b2b.decoupling.core;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.config.manager.po.ConfigFileNotify;
import com.hc360.config.manager.util.ServerNotifyService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 解耦配置文件更改消息通知 <br>
 */

public class DecouplingNotify extends ConfigFileNotify {
    private static final Logger logger = Logger.getLogger(DecouplingNotify.class);

    @Override
    public void notifyUpdate(String filename) {
        // All four registered files share this instance; reload chooses the action by file name
        // and does nothing for names it does not match.
        SystemDecoupling.reload(filename);
    }

    /**
     * Each name is built as projectName + "_" + constant, the same form reload compares against,
     * so a name built any other way would register but never trigger a reload.
     */
    private void addListener(String projectName) {
        String decouplingConfigFileName = projectName + "_" + Constant.DECOUPLING_CONFIG_FILE;
        ServerNotifyService.addListener(projectName, decouplingConfigFileName, this);
        logger.info(String.format("注册%s_%s文件监听", projectName, Constant.DECOUPLING_CONFIG_FILE));

        String connectionConfigFileName = projectName + "_" + Constant.CONNECTION_CONFIG_FILE;
        ServerNotifyService.addListener(projectName, connectionConfigFileName, this);
        logger.info(String.format("注册%s_%s文件监听", projectName, Constant.CONNECTION_CONFIG_FILE));

        String methodConfigFileName = projectName + "_" + Constant.METHOD_CONFIG_FILE;
        ServerNotifyService.addListener(projectName, methodConfigFileName, this);
        logger.info(String.format("注册%s_%s文件监听", projectName, Constant.METHOD_CONFIG_FILE));

        String scriptConfigFileName = projectName + "_" + Constant.MONITOR_SCRIPT_CONFIG_FILE;
        ServerNotifyService.addListener(projectName, scriptConfigFileName, this);
        logger.info(String.format("注册%s_%s文件监听", projectName, Constant.MONITOR_SCRIPT_CONFIG_FILE));

    }

    public void init() {
        String configClass = SystemDecoupling.getContext().getConfigClass();
        // A blank config class counts as the default. Any other non-blank value means another
        // builder supplies configuration, so no file listeners are added.
        if (StringUtils.isBlank(configClass) || StringUtils.equals(configClass, Constant.DEFAULT_CONFIG_BUILDER_CLASS)) {
            logger.info("开始注册配置文件的监听...");
            addListener(SystemDecoupling.getContext().getProjectName());
        }
    }

}
