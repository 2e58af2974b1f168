/*
 * A periodic job that writes the report text from MonitorDataUtils to the log.
 */
package com.hc360.b2b.decoupling.monitor;

import com.hc360.b2b.decoupling.monitor.utils.MonitorDataUtils;

import org.apache.log4j.Logger;

/**
 * 系统运行情况报表生成Job
 */
public class SystemReportJob implements Runnable {

    private static final Logger logger = Logger.getLogger(SystemReportJob.class);

    public void run() {
        // Exceptions are caught so that one failed report does not stop later scheduled runs.
        try {
            logger.info(MonitorDataUtils.getReportData());
        } catch (Exception e) {
            logger.error("定时生成系统运行报表失败", e);
        }
    }
}
